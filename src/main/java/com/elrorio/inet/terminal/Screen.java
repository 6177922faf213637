package com.elrorio.inet.terminal;

import java.util.Arrays;

/**
 * The character cells of a terminal with its cursor and tab stops.
 * Rows and columns count from 1.
 */
public class Screen {

    final char[][] lines;
    private final boolean[] tabs;
    private final Cursor cursor = new Cursor();
    private boolean originMode;

    public Screen(int rows, int columns) {
        lines = new char[rows][];
        tabs = new boolean[columns];
        erase();
    }

    public int getMaxRow() {
        return lines.length;
    }

    public int getMaxCol() {
        return tabs.length;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** Erases the whole screen; the cursor stays. */
    public void erase() {
        for (int i = 0; i < lines.length; i++)
            lines[i] = blankLine();
    }

    /** Erases from the cursor through (row, col), before or after it. */
    public void erase(int row, int col) {
        int columns = getMaxCol();
        int here = (cursor.row - 1) * columns + cursor.column - 1;
        int there = (row - 1) * columns + col - 1;
        for (int i = Math.min(here, there); i <= Math.max(here, there); i++)
            lines[i / columns][i % columns] = ' ';
    }

    /** Erases columns from through to of the cursor's row. */
    public void eraseLine(int from, int to) {
        Arrays.fill(lines[cursor.row - 1], from - 1, to, ' ');
    }

    public boolean isOriginMode() {
        return originMode;
    }

    /** Sets or resets origin mode; either way the cursor goes to the top left. */
    public void setOriginMode(boolean originMode) {
        this.originMode = originMode;
        cursor.row = 1;
        cursor.column = 1;
    }

    public void clearTabs() {
        Arrays.fill(tabs, false);
    }

    /** @return the rows, each as wide as the screen, joined by newlines. */
    public String toString() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                text.append('\n');
            text.append(lines[i]);
        }
        return text.toString();
    }

    private char[] blankLine() {
        char[] line = new char[tabs.length];
        Arrays.fill(line, ' ');
        return line;
    }

    public class Cursor {

        int row = 1;
        int column = 1;

        public int row() {
            return row;
        }

        public int column() {
            return column;
        }

        public Cell getCell() {
            return new Cell(column);
        }

        /** Moves down a row; on the last row the lines scroll up instead. */
        public void scrollUp() {
            if (row < lines.length) {
                row++;
                return;
            }
            System.arraycopy(lines, 1, lines, 0, lines.length - 1);
            lines[lines.length - 1] = blankLine();
        }

        /** Moves up a row; on the first row the lines scroll down instead. */
        public void scrollDown() {
            if (row > 1) {
                row--;
                return;
            }
            System.arraycopy(lines, 0, lines, 1, lines.length - 1);
            lines[0] = blankLine();
        }

        /** Moves to column 1 of the row. */
        public void moveHome() {
            column = 1;
        }
    }

    /** The cell under the cursor; its tab stop belongs to its column. */
    public class Cell {

        private final int column;

        Cell(int column) {
            this.column = column;
        }

        public boolean isTabstop() {
            return tabs[column - 1];
        }

        public void setTabstop(boolean tabstop) {
            tabs[column - 1] = tabstop;
        }
    }
}
