// Stand-in for the help desk platform's CSVReader: only the members this code calls.
package com.adventnet.servicedesk.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads a CSV text line by line: fields are separated by commas; a field in double quotes may
 * hold commas, line breaks and doubled quotes. At the end of the text it throws EOFException.
 */
public class CSVReader {
    private final BufferedReader reader;

    public CSVReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    /** The fields of the next line (a record). */
    public Vector getAllFieldsInLine() throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new EOFException("End of the CSV text");
        }
        Vector<String> fields = new Vector<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            if (!quoted) {
                break;
            }
            line = reader.readLine();
            if (line == null) {
                break;
            }
            field.append("\r\n");
        }
        fields.add(field.toString());
        return fields;
    }

    public void close() throws IOException {
        reader.close();
    }
}
