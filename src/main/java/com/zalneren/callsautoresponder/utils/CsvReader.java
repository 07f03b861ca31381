package com.zalneren.callsautoresponder.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits character input into records of string fields, one physical line per record unless a
 * quoted field spans several lines.
 */
public class CsvReader {
    private BufferedReader reader;
    private char separator;
    private char quoteChar;
    private int linesToSkip;
    private boolean skippedHeader;
    private boolean hasMoreLines = true;

    public CsvReader(Reader reader) {
        this(reader, ',', '"', 0);
    }

    public CsvReader(Reader reader, char separator, char quoteChar, int line) {
        this.reader = new BufferedReader(reader);
        this.separator = separator;
        this.quoteChar = quoteChar;
        linesToSkip = line;
    }

    /**
     * Skips the configured leading lines once, on the first call only. Returns null at end of
     * input, and keeps returning null on every later call.
     */
    private String readNextLine() throws IOException {
        if (!skippedHeader) {
            for (int i = 0; i < linesToSkip; i++) {
                reader.readLine();
            }
            skippedHeader = true;
        }
        String line = reader.readLine();
        if (line == null) {
            hasMoreLines = false;
        }
        return hasMoreLines ? line : null;
    }

    /**
     * Returns one token per separator found outside quotes, plus the final one. So "" yields [""]
     * and "a," yields ["a", ""].
     */
    private String[] parseLine(String nextLine) throws IOException {
        if (nextLine == null) {
            return null;
        }
        List<String> tokensOnThisLine = new ArrayList<String>();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        // An unclosed quote pulls in the following line. If input ends first, the partial field is
        // returned as it stands.
        do {
            if (inQuotes) {
                // continuing a quoted section, reappend newline
                sb.append("\n");
                nextLine = readNextLine();
                if (nextLine == null)
                    break;
            }
            for (int i = 0; i < nextLine.length(); i++) {

                char c = nextLine.charAt(i);
                if (c == quoteChar) {
                    // this gets complex... the quote may end a quoted block, or escape another quote.
                    // do a 1-char lookahead:
                    if (inQuotes  // we are in quotes, therefore there can be escaped quotes in here.
                            && nextLine.length() > (i + 1)  // there is indeed another character to check.
                            && nextLine.charAt(i + 1) == quoteChar) { // ..and that char. is a quote also.
                        // we have two quote chars in a row == one quote char, so consume them both and
                        // put one on the token. we do *not* exit the quoted text.
                        sb.append(nextLine.charAt(i + 1));
                        i++;
                    } else {
                        // For a,bc"d"ef,g this gives "a", "bc\"d\"ef", "g". Both quotes are kept,
                        // but they still toggle quoting, so a separator between them would not
                        // split the field.
                        inQuotes = !inQuotes;
                        // the tricky case of an embedded quote in the middle: a,bc"d"ef,g
                        if (i > 2 //not on the beginning of the line
                                && nextLine.charAt(i - 1) != this.separator //not at the beginning of an escape sequence
                                && nextLine.length() > (i + 1) &&
                                nextLine.charAt(i + 1) != this.separator //not at the	end of an escape sequence
                        ) {
                            sb.append(c);
                        }
                    }
                } else if (c == separator && !inQuotes) {
                    tokensOnThisLine.add(sb.toString());
                    sb = new StringBuffer(); // start work on next token
                } else {
                    sb.append(c);
                }
            }
        } while (inQuotes);
        tokensOnThisLine.add(sb.toString());
        return tokensOnThisLine.toArray(new String[0]);
    }

    public void close() throws IOException {
        reader.close();
    }

    /**
     * Returns null once input is exhausted.
     */
    public String[] readRecord() throws IOException {
        String record = readNextLine();
        return hasMoreLines ? parseLine(record) : null;
    }
}
