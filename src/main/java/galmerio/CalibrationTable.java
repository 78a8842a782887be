/*
 * Keeps a double-buffered calibration table in four 32-row banks, of which banks 2 and 3 take
 * turns being active and being written. Which one is active comes from table info held in the
 * preference store: stored table 0 means bank 2, anything else means bank 3, and the write bank is
 * always the other one. Rows go into the write bank through storeEntry. storeTableInfo then
 * commits them by checking a checksum and storing the new table index, after which fetchTable
 * returns the bank just written. Before any info is stored, the active bank is -1 and writes go to
 * bank 2.
 */
package galmerio;

import com.telnonex.support.Logger;
import com.telnonex.support.PreferenceStore;

class CalibrationTable {
    private static CalibrationTable instance;
    private static final Logger log = Logger.forClass(CalibrationTable.class);
    private final BankStore bankStore = new BankStore();

    private CalibrationTable() {}

    /**
     * The null check is repeated under the lock so that two threads passing getInstance's unlocked
     * check together still get one shared instance.
     */
    private static synchronized CalibrationTable createInstance() {
        if (instance == null) instance = new CalibrationTable();
        return instance;
    }

    public static CalibrationTable getInstance() {
        return instance == null ? createInstance() : instance;
    }

    public void resetTables() {
        bankStore.resetBank(getWriteBank());
    }

    /**
     * The values are narrowed before storing: startCadence to short, and the per-step values to
     * byte. A distPerStep of 300, for example, is kept as 44. An index at or past the bank length,
     * or a bank that getBank cannot map, gives false and stores nothing.
     */
    public boolean storeEntry(byte rowIndex, int startCadence, int distPerStep, int calPerStep) {
        CadenceRow[] bank = bankStore.getBank(getWriteBank());
        if (bank == null || rowIndex >= bank.length) {
            return false;
        }
        bank[rowIndex] = new CadenceRow(rowIndex, (short) startCadence, (byte) distPerStep, (byte) calPerStep);
        return true;
    }

    int getActiveBank() {
        TableInfo ti = loadTableInfo();
        // Returns -1 when no table info is stored yet. Otherwise stored table 0 gives bank 2, and
        // any other stored value gives bank 3.
        return (ti != null) ? (ti.table == 0 ? 2 : 3) : -1;
    }

    int getWriteBank() {
        // Active bank 2 gives write bank 3; active bank 3 or -1 gives write bank 2, so the first
        // table ever written goes to bank 2.
        return getActiveBank() == 2 ? 3 : 2;
    }

    /**
     * The checksum is the sum of rowIndex, distancePerStep and caloriesPerStep over the first
     * entries rows, and null rows add nothing. For example, rows (0,5,3) and (1,6,4) sum to 8 + 11
     * = 19. An entries value above 32 runs past the bank array.
     */
    boolean validateTable(int bank, int entries, int checksum) {
        CadenceRow[] tbl = bankStore.getBank(bank);
        int sum = 0;
        for (int i = 0; i < entries; i++) {
            CadenceRow row = tbl[i];
            if (row == null) continue;
            sum += row.rowIndex() + row.distancePerStep() + row.caloriesPerStep();
        }
        log.debug("OLAF DEBUG validateTable(bank: %d, count = %d, checksum = %d return %s)", bank, entries, checksum, String.valueOf(sum == checksum));
        return sum == checksum;
    }

    /**
     * Nothing is stored unless the write bank matches the checksum. On a match, bank 2 is saved as
     * table 0 and bank 3 as table 1. From then on getActiveBank reports the bank just written, and
     * getWriteBank moves to the other bank.
     */
    public boolean storeTableInfo(int checksum, int entries, int timestamp) {
        boolean complete = true;
        int b = getWriteBank();

        PreferenceStore store = PStore.getStore();
        if (validateTable(b, entries, checksum)) {
            if (b == 2) b = 0;
            else b = 1;

            store.putInt("FP_PSID_CALIBRATION_TABLE_INFO_CHECKSUM", checksum);
            store.putInt("FP_PSID_CALIBRATION_TABLE_INFO_TIMESTAMP", timestamp);
            store.putInt("FP_PSID_CALIBRATION_TABLE_INFO_ENTRIES", entries);
            store.putInt("FP_PSID_CALIBRATION_TABLE_INFO_TABLE", b);

            log.info("CT : Table COMPLETE ts:" + timestamp + ", bank: " + b);
        } else complete = false;

        return complete;
    }

    /**
     * Returns the active bank array itself, or null when no info is stored. The timestamp holder,
     * if given, receives the stored timestamp, or 0 without info.
     */
    public CadenceRow[] fetchTable(ValueHolder timestamp) {
        CadenceRow[] calTable = null;
        int ts = 0;
        TableInfo ti = loadTableInfo();
        if (ti != null) {
            calTable = bankStore.getBank(ti.table == 0 ? 2 : 3);
            ts = ti.timestamp;
        }

        if (timestamp != null) timestamp.setValue(ts);

        return calTable;
    }


    final CadenceRow[] getBank(int bank) {
        return bankStore.getBank(bank);
    }

    /**
     * The checksum key alone decides whether info exists. Any of the other three keys that is
     * missing reads as 0.
     */
    private TableInfo loadTableInfo() {
        PreferenceStore store = PStore.getStore();
        TableInfo ti = null;
        if (store.hasKey("FP_PSID_CALIBRATION_TABLE_INFO_CHECKSUM")) {
            ti = new TableInfo();
            ti.checksum = store.getInt("FP_PSID_CALIBRATION_TABLE_INFO_CHECKSUM", 0);
            ti.timestamp = store.getInt("FP_PSID_CALIBRATION_TABLE_INFO_TIMESTAMP", 0);
            ti.entries = store.getInt("FP_PSID_CALIBRATION_TABLE_INFO_ENTRIES", 0);
            ti.table = store.getInt("FP_PSID_CALIBRATION_TABLE_INFO_TABLE", 0);
        }
        return ti;
    }

    private class BankStore {
        private final CadenceRow[] bank0 = new CadenceRow[32];
        private final CadenceRow[] bank1 = new CadenceRow[32];
        private final CadenceRow[] bank2 = new CadenceRow[32];
        private final CadenceRow[] bank3 = new CadenceRow[32];

        final CadenceRow[] getBank(int bank) {
            switch (bank) {
                case 0:
                    return bank0;
                case 1:
                    return bank1;
                case 2:
                    return bank2;
                case 3:
                    return bank3;
                default:
                    return null;
            }
        }

        /**
         * Replaces all 32 rows with rows that carry only their index. validateTable then counts
         * every row instead of skipping nulls.
         */
        void resetBank(int bank) {
            CadenceRow[] table = getBank(bank);
            int nRows = 32;
            for (int i = 0; i < nRows; i++) {
                table[i] = new CadenceRow((byte) i);
            }
        }
    }

    private static class TableInfo {
        int checksum;
        int timestamp;
        int entries;
        int table;
    }
}
