/*
 * Holds mutable counters and timings for a band sync session, plus record throughput figures, in
 * public fields that callers fill in directly; it implements galmerio.EventMarker. clear zeroes
 * every field, so one instance can be reused across sessions. getCopy takes a snapshot that later
 * updates don't affect. toString prints two sections, transaction stats and band manager stats,
 * and replaces either with a single "NO ..." line when its gating fields are zero.
 */
package com.telnonex.activeband;

import galmerio.EventMarker;

public class BandStats implements EventMarker
{
    /**
     * Wall-clock span of the sync, used as the divisor for the TotalTime line in toString.
     */
    public double deltaSyncTime;
    public double cumTransactionTime;
    /**
     * Only checked for zero in toString, never used in arithmetic there.
     */
    public double syncStartTime;
    public int totalTransactions;
    public int transactionErrors;
    public int rxBytes;
    public int txBytes;
    /** seconds elapsed. */
    public double deltaSecs;
    
    public int totalRecords;
    public double recPerSec;
    public double secPerRec;
    public int startingSpeed;
    public int endingSpeed;

    /**
     * Zeroing every field also makes toString print both "NO ..." lines until new values are set.
     */
    public void clear()
    {
        deltaSyncTime = 0;
        cumTransactionTime = 0;
        syncStartTime = 0;
        totalTransactions = 0;
        transactionErrors = 0;
        rxBytes = 0;
        txBytes = 0;
        deltaSecs = 0;
        totalRecords = 0;
        recPerSec = 0;
        secPerRec = 0;
        startingSpeed = 0;
        endingSpeed = 0;
    }
    
    /**
     * Every field is a primitive, so this field-by-field copy shares no state with the original.
     */
    public BandStats getCopy()
    {
        BandStats copy = new BandStats();
        
        copy.deltaSyncTime = this.deltaSyncTime;
        copy.cumTransactionTime = this.cumTransactionTime;
        copy.syncStartTime = this.syncStartTime;
        copy.totalTransactions = this.totalTransactions;
        copy.transactionErrors = this.transactionErrors;
        copy.rxBytes = this.rxBytes;
        copy.txBytes = this.txBytes;
        copy.deltaSecs = this.deltaSecs;
        copy.totalRecords = this.totalRecords;
        copy.recPerSec = this.recPerSec;
        copy.secPerRec = this.secPerRec;
        copy.startingSpeed = this.startingSpeed;
        copy.endingSpeed = this.endingSpeed;
        
        return copy;
    }
    
    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();

        // Zero in syncStartTime or cumTransactionTime counts as no data. deltaSyncTime and
        // totalTransactions are not checked, and because these divisions are floating-point, a
        // zero there prints Infinity or NaN rather than throwing.
        if ((syncStartTime == 0) || (cumTransactionTime == 0))
        {
            ret.append("**** ----------------- NO BAND STATS -----------------\n");
           
        }
        else
        {
            ret.append("\n**** ----------------- BAND STATS -----------------\n");
            ret.append(String.format("**** SUMMARY: %d transactions [%d rxBytes %d txBytes] w/ %d retries\n",
                                     totalTransactions, rxBytes, txBytes, transactionErrors));
            ret.append("**** -----------------------------------------\n");
            // Example: deltaSyncTime 10, totalTransactions 50, rxBytes+txBytes 1000 gives 5.0
            // trans/sec, 0.200 sec/trans and 1000*8.0/10 = 800.00 bps.
            ret.append(String.format("**** TotalTime: %.1f secs (%.1f trans/sec => %.3f sec/trans [%.2f bps])\n",
                                     deltaSyncTime, totalTransactions/deltaSyncTime, deltaSyncTime/totalTransactions, (rxBytes + txBytes)*8.0/deltaSyncTime));
            ret.append(String.format("**** CumulativeTime: %.1f secs (%.1f trans/sec => %.3f sec/trans [%.2f bps])\n",
                                     cumTransactionTime, totalTransactions/cumTransactionTime, cumTransactionTime/totalTransactions, (rxBytes + txBytes)*8.0/cumTransactionTime));

            ret.append(String.format("**** Starting speed: %dx - Ending speed: %dx\n", startingSpeed, endingSpeed));
            
            ret.append("**** --------------------------------------------\n");
        }
        
        // deltaSecs only gates this section. recPerSec and secPerRec are printed as stored, not
        // derived here.
        if ((deltaSecs == 0) || (totalRecords == 0))
            ret.append("**** ------------ NO BAND MANAGER STATS --------------");
        else
        {
            ret.append("\n**** ------------- BAND MANAGER STATS -------------\n");
            ret.append(String.format("*** %d Records @ %.1f records/sec => %.3f sec/record\n",
                                     totalRecords, recPerSec, secPerRec));
            ret.append("**** --------------------------------------------------\n");
        }
        
        return ret.toString();
    }
}
