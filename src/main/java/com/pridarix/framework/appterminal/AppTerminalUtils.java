/*
 * Renders a Cursor as pipe-separated text: one header line of column names, then one line per row.
 * A null cursor prints nothing; an empty cursor prints only the header.
 */
package com.pridarix.framework.appterminal;

import android.database.Cursor;

import java.io.PrintWriter;

/**
 * AppTerminalUtils prints Cursor into output stream.
 */

public class AppTerminalUtils {

    public static void printCursor(Cursor cursor, PrintWriter out){
        if (cursor != null) {
            out.println(formatColumnHeader(cursor));
        }
        // moveToFirst returns false for an empty cursor, so no row lines are written.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                out.println(formatRow(cursor));
            } while (cursor.moveToNext());
        }
    }

    public static String formatColumnHeader(Cursor cursor){
        String[] names = cursor.getColumnNames();
        String header = "";
        for(int i=0;i<names.length;i++){
            if(!header.isEmpty()){
                header = header + " | ";
            }
            // Columns "id" and "label" give the header "id | label".
            header = header + names[i];
        }
        return header;
    }

    public static String formatRow(Cursor cursor){
        String row = "";
        for(int i=0; i<cursor.getColumnCount(); i++){
            if (!row.isEmpty())
            {
                row = row + " | ";
            }
            // Each value is read with getString; a null value is appended as the text "null".
            row = row + cursor.getString(i);
        }
        return row;
    }
}
