/*
 * Draws a grid of text cells inside a form, lets the user move a cursor cell by cell, and edits
 * the selected cell through an InputBox. Text, font and colour are kept per cell. Column widths
 * count in units of cellWidth, and getColumnX turns a column index into the pixel offset that
 * sizing, painting and repaint regions share. Leading fixed rows and columns act as headers: they
 * are skipped when text is loaded or exported, and their last row and column are drawn in red.
 * loadText splits a string across the editable cells and stores it in the record field, while
 * getContentText and getName join the cells back into one padded string.
 */
package safe.safestore.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import safe.safestore.FieldDescriptor;
import safe.safestore.SafeRecordField;
import unnamed.SafeStoreUtils;

/**
 * Classe necessaria per gestire la visualizzazione e l'inserimento di dati nel
 * campo nota.
 */
public final class RecordGridItem extends CustomItem implements ItemCommandListener, FieldDescriptor {

    /**
     * Record field that receives the full text passed to loadText.
     */
    private SafeRecordField recordField = null;
    /**
     * Static, so one Edit command, with its label read once, is shared by every grid.
     */
    private static final Command editCommand = new Command(Messages.getMessage("Edit"), Command.ITEM, 1);
    private Display display;
    private int rowCount = 5;
    private int columnCount = 9;
    /**
     * Pixel width of one column unit and height of one row; the constructor replaces these
     * defaults with the font's baseline plus 4 and height plus 4.
     */
    private int cellWidth = 20;
    private int cellHeight = 20;
    /**
     * 0 means before the grid (focus comes from above), 1 inside, 2 after it (focus left
     * downward). traverse uses it to decide whether an arrow enters, moves or leaves.
     */
    private int focusState = 0;
    private int selectedCol = 0;
    private int selectedRow = 0;
    private String[][] cells = null;
    private Font fonts[][] = null;
    private int colors[][] = null;
    /**
     * Width of each column in units of cellWidth, which is also the number of characters a column
     * holds in loadText and getContentText; each starts at 1.
     */
    private int columnWidths[] = null;
    private Font defaultFont = null;
    /**
     * When true, vertical arrows in two-axis mode never change rows and leave the grid instead.
     */
    private boolean locked = false;
    /**
     * Set on every traverse call; while true, the selected cell is filled and drawn in red.
     */
    private boolean cursorVisible = false;
    /**
     * Height in rows of the cursor fill and of the repaint areas around the cursor.
     */
    private int rowSpan = 1;
    private int fixedRows = 0;
    private int constraints;
    /**
     * Grey level used for the red, green and blue of the cursor fill.
     */
    private int highlightColor = 201;
    private int fixedColumns = 0;
    /**
     * Set from getInteractionModes so traverse can choose between two-axis movement and a single
     * reading-order path.
     */
    private boolean traversesHorizontally;
    private boolean traversesVertically;

    public void setFixedColumns(int p_columns) {
        fixedColumns = p_columns;
    }

    public void setFixedRows(int p_rows) {
        fixedRows = p_rows;
    }

    /**
     * Only adds: passing false leaves any Edit command already attached in place. Edit becomes the
     * default command, so selecting the item opens the editor.
     */
    public void enableEditing(boolean p_enable) {
        if (p_enable) {
            this.addCommand(editCommand);
            this.setDefaultCommand(editCommand);
            this.setItemCommandListener(this);
        }
    }

    public void setLocked(boolean p_locked) {
        this.locked = p_locked;
    }

    /**
     * Every per-cell array is sized rc by cc, so row and column indexes passed later must stay
     * inside those bounds.
     */
    public RecordGridItem(String label, Display d, int rc, int cc, int constraints, SafeRecordField field) {
        super(label);
        display = d;
        rowCount = rc;
        columnCount = cc;
        this.constraints = constraints;
        recordField = field;
        cells = new String[rowCount][columnCount];
        fonts = new Font[rowCount][columnCount];
        colors = new int[rowCount][columnCount];
        columnWidths = new int[columnCount];
        for (int j = 0; j < cc; j++) {
            columnWidths[j] = 1;
        }
        defaultFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        cellWidth = defaultFont.getBaselinePosition() + 4;
        cellHeight = defaultFont.getHeight() + 4;
        rowSpan = 1;
        int modes = getInteractionModes();
        traversesHorizontally = (modes & CustomItem.TRAVERSE_HORIZONTAL) != 0;
        traversesVertically = (modes & CustomItem.TRAVERSE_VERTICAL) != 0;

    }

    public void setColumnWidth(int column, int width) {
        columnWidths[column] = width;
    }

    /**
     * El tamaño mínimo en Y del modulo
     */
    protected int getMinContentHeight() {
        // One pixel beyond the rows, so the bottom grid line at rowCount * cellHeight falls inside
        // the item.
        return (rowCount * cellHeight) + 1;
    }

    /**
     * El tamaño mínimo en X del modulo
     */
    protected int getMinContentWidth() {
        // Runs to the right edge of the last column plus a 5 pixel margin.
        return getColumnX(columnCount) + 5;
    }

    /**
     * Se supone que el tamaño preferido es el tamaño mínimo para este caso
     */
    protected int getPrefContentHeight(int width) {
        return (rowCount * cellHeight) + 1;
    }

    /**
     * Se supone que el tamaño preferido es el tamaño mínimo para este caso
     */
    protected int getPrefContentWidth(int width) {
        return getColumnX(columnCount) + 5;
    }

    /**
     * Joins rows from fixedRows onward, skipping fixed columns. Empty and short cells are padded
     * with spaces to their column width, so each value keeps its position in the string.
     */
    public String getContentText() {
        String ret = "";
        for (int i = fixedRows; i < rowCount; i++) {
            ret += buildRowText(i);
        }
        return ret;
    }

    /**
     * Pads each cell with spaces to its column width; e.g. widths 2 and 3 with cells a and null
     * give a followed by four spaces.
     */
    private String buildRowText(int row) {
        String res = "";
        for (int j = fixedColumns; j < columnCount; j++) {
            if (j >= columnCount) {
                continue;
            }
            if (cells[row][j] == null) {
                res += SafeStoreUtils.spaces(' ', columnWidths[j]);
            } else {
                res += cells[row][j] + SafeStoreUtils.spaces(' ', columnWidths[j] - cells[row][j].length());
            }
        }
        return res;
    }

    /**
     * Column j takes the character at index j of values, so characters before fixedColumns are
     * skipped rather than shifted. E.g. fixedColumns 1 and values xyz put y and z in columns 1 and
     * 2.
     */
    public void setRowValues(int row, String values) {
        for (int j = fixedColumns; j < columnCount; j++) {
            if (j >= values.length()) {
                break;
            }
            cells[row][j] = values.substring(j, j + 1);
        }
        // Repaints only that row's strip across all columns.
        this.repaint(0, row * cellHeight,
                getColumnX(columnCount), cellHeight);
    }

    /**
     * The setSelected methods change the cell under the cursor and repaint just that cell's
     * rectangle.
     */
    public void setSelectedValue(String s) {
        cells[selectedRow][selectedCol] = s;
        this.repaint(getColumnX(selectedCol), selectedRow * cellHeight,
                cellWidth * columnWidths[selectedCol], cellHeight);
    }

    public void setSelectedColor(int color) {
        colors[selectedRow][selectedCol] = color;
        this.repaint(getColumnX(selectedCol), selectedRow * cellHeight,
                cellWidth * columnWidths[selectedCol], cellHeight);
    }

    public void setSelectedFont(Font f) {
        fonts[selectedRow][selectedCol] = f;
        this.repaint(getColumnX(selectedCol), selectedRow * cellHeight,
                cellWidth * columnWidths[selectedCol], cellHeight);
    }

    /**
     * Moves the cursor without repainting; the row and column are not checked against the grid
     * size.
     */
    public void selectCell(int row, int col) {
        selectedRow = row;
        selectedCol = col;
    }

    /**
     * Applies to every column, fixed ones included.
     */
    public void setRowFont(int i, Font f) {
        for (int j = 0; j < columnCount; j++) {
            fonts[i][j] = f;
        }
        this.repaint(0, i * cellHeight,
                getColumnX(columnCount), cellHeight);
    }

    public void setRowColor(int i, int color) {
        for (int j = 0; j < columnCount; j++) {
            colors[i][j] = color;
        }
        this.repaint(0, i * cellHeight,
                getColumnX(columnCount), cellHeight);
    }

    public void setRowSpan(int rows) {
        rowSpan = rows;
    }

    public void commandAction(Command c, Item item) {
        if (c == editCommand) {
            // Title shows the label and the 1-based row. Input is bounded by the column width and
            // takes the grid's constraints.
            InputBox inputBox = new InputBox(this.getLabel() + " " + (selectedRow + 1),
                    cells[selectedRow][selectedCol], this, display, columnWidths[selectedCol], constraints);
            display.setCurrent(inputBox);
        }
    }

    /**
     * Starts at 1 for the left border and adds the pixel width of each earlier column. E.g.
     * cellWidth 14 and widths 1, 2, 1 give getColumnX(2) = 1 + 14 + 28 = 43. An index above
     * columnCount yields 1.
     */
    private int getColumnX(int col) {
        int r = 1;
        for (int i = 0; (i < col) && (col <= columnCount); i++) {
            r += (cellWidth * columnWidths[i]);
        }
        return r;
    }

    /**
     * Marks the cursor as already inside, so the next DOWN in two-axis mode moves between rows
     * instead of first entering.
     */
    public void setFocusInside() {
        focusState = 1;
    }

    /**
     * Saves the caller's clip and colour, draws the grid lines, then the cursor fill, then every
     * non-null cell, and restores both at the end.
     */
    protected void paint(Graphics g, int w, int h) {
        int actualColor = g.getColor();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setColor(233, 233, 233);
        int x = 1;
        g.setClip(0, 0, cellWidth, cellHeight * rowSpan);

        // Draws columnCount + 1 vertical lines, one at each column boundary; x ends at the right
        // edge of the last column and bounds the horizontal lines.
        for (int i = 0; i <= columnCount; i++) {
            // Stampo una linea verticale
            g.setClip(x, 0, x, rowCount * cellHeight);
            g.drawLine(x, 0, x, rowCount * cellHeight);
            if (i < columnWidths.length) {
                x = x + (cellWidth * columnWidths[i]);
            }

        }
        g.setClip(0, 0, x, rowCount * cellHeight + 1);
        for (int i = 0; i <= rowCount; i++) {
            // Stampo una linea orizzontale
            g.drawLine(0, i * cellHeight, x, i * cellHeight);
        }

        if (cursorVisible) {
            g.setColor(highlightColor, highlightColor, highlightColor);
            // The cursor fill spans the full width of the selected column and rowSpan rows, one
            // pixel inside the grid lines.
            g.setClip(getColumnX(selectedCol), selectedRow * cellHeight + 1, columnWidths[selectedCol] * cellWidth,
                    cellHeight * rowSpan);
            g.fillRect(getColumnX(selectedCol), selectedRow * cellHeight + 1, columnWidths[selectedCol] * cellWidth - 1,
                    cellHeight * rowSpan - 1);
        }
        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (cells[i][j] == null) {
                    continue;
                }
                // Each string is clipped to the inside of its cell so long text cannot spill into
                // the next cell.
                g.setClip(getColumnX(j)+1, i * cellHeight, cellWidth * columnWidths[j]-1, cellHeight-1);

                if (fonts[i][j] == null) {
                    g.setFont(defaultFont);
                } else {
                    g.setFont(fonts[i][j]);
                }

                g.setColor(colors[i][j]);
                // The last fixed row and the last fixed column are the header cells and are always
                // red.
                if (((fixedRows > 0) && (i == (fixedRows - 1))) ||
                        ((fixedColumns > 0) && (j == (fixedColumns - 1)))) {
                    g.setColor(0xFF0000);
                }
                // Without fixed rows or columns, the whole selected column turns red while the
                // cursor shows; with headers, only the selected cell does.
                if (fixedRows == 0 && fixedColumns == 0) {
                    if ((j == selectedCol) && cursorVisible) {
                        g.setColor(0xFF0000);
                    }
                }
                if ((i == selectedRow) && (j == selectedCol) && cursorVisible) {
                    g.setColor(0xFF0000);
                }
                // Anchored at the bottom-left of the row, 4 pixels inside the column's left edge.
                g.drawString(cells[i][j], getColumnX(j) + 4, ((i + 1) * cellHeight), Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(actualColor);
    }

    /**
     * Este metodo es llamado por el sistema para solicitar el cambio en el foco
     * seg?n los controles del celular. Esta implementado para cambiar el foco
     * hacia el field correspondiente seg?n el mencionado control y si llego al
     * limite hacerlo hacia otro componente
     */
    protected boolean traverse(int dir, int w, int h, int[] visRect) {

        // Any traverse call shows the cursor, including the first one that brings focus into the
        // item.
        cursorVisible = true;

        // Two-axis mode: LEFT and RIGHT move within a row, UP and DOWN move between rows.
        if ((traversesHorizontally) && (traversesVertically)) {

            switch (dir) {
                case Canvas.RIGHT:
                    // Columns range from fixedColumns to columnCount - 1; at either end the key
                    // does nothing and focus stays.
                    if (selectedCol < (columnCount - 1)) {
                        selectedCol++;
                        this.repaint((selectedCol - 1) * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                        this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                    }
                    break;
                case Canvas.LEFT:
                    if (selectedCol > fixedColumns) {
                        selectedCol--;
                        this.repaint((selectedCol + 1) * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                        this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                    }
                    break;

                case Canvas.DOWN:
                    // Coming from above, the first DOWN only enters the grid; later ones move
                    // down.
                    if (focusState == 0) {
                        focusState = 1;
                        this.repaint(selectedCol * cellWidth, (selectedRow - 1) * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                        this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                    } else {
                        if ((selectedRow < rowCount - 1) && (!locked)) {
                            selectedRow++;
                            this.repaint(selectedCol * cellWidth, (selectedRow - 1)
                                    * cellHeight, cellWidth, cellHeight * rowSpan);
                            this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);
                        } else {
                            // On the last row, or when locked, focus leaves downward: the cursor
                            // hides and false tells the form to move on to the next item.
                            focusState = 2;
                            this.cursorVisible = false;
                            this.repaint(selectedCol * cellWidth, (selectedRow - 1)
                                    * cellHeight, cellWidth, cellHeight * rowSpan);
                            this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);
                            return false;
                        }
                    }
                    break;
                case Canvas.UP:
                    // Coming back from below, the first UP only re-enters at the current cell.
                    if (focusState == 2) {
                        focusState = 1;
                        this.repaint(selectedCol * cellWidth, (selectedRow - 1) * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                        this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                    } else {
                        if ((selectedRow > fixedRows) && (!locked)) {
                            selectedRow--;
                            this.repaint(selectedCol * cellWidth, (selectedRow + 1)
                                    * cellHeight, cellWidth, cellHeight * rowSpan);
                            this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);
                        } else {
                            // At fixedRows, or when locked, focus leaves upward and the state
                            // returns to 0, ready for re-entry from above.
                            this.cursorVisible = false;
                            focusState = 0;
                            this.repaint(selectedCol * cellWidth, (selectedRow - 1)
                                    * cellHeight, cellWidth, cellHeight * rowSpan);
                            this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);
                            return false;
                        }
                    }
                    break;
            }
        } else if ((traversesHorizontally) || (traversesVertically)) {
            switch (dir) {
                case Canvas.DOWN:
                case Canvas.RIGHT:
                    if (focusState == 0) {
                        focusState = 1;
                        this.repaint(selectedCol * cellWidth, (selectedRow - 1) * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                        this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                    } else {
                        if (selectedCol < columnCount - 1) {
                            selectedCol++;
                            this.repaint((selectedCol - 1) * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);
                            this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);

                        } else {
                            if (selectedRow < rowCount - 1) {
                                selectedRow++;
                                this.repaint(selectedCol * cellWidth, (selectedRow - 1)
                                        * cellHeight, cellWidth, cellHeight * rowSpan);
                                // Wraps to the first non-fixed column of the next row; e.g. with
                                // columnCount 4 and fixedColumns 1, column 3 of row 0 becomes
                                // column 1 of row 1.
                                selectedCol = fixedColumns;
                                this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                        cellWidth, cellHeight * rowSpan);
                            } else {
                                focusState = 2;
                                cursorVisible = false;
                                this.repaint(selectedCol * cellWidth,
                                        (selectedRow - 1) * cellHeight, cellWidth,
                                        cellHeight * rowSpan);
                                this.repaint(selectedCol * cellWidth,
                                        selectedRow * cellHeight, cellWidth,
                                        cellHeight * rowSpan);
                                return false;
                            }
                        }
                    }
                    break;
                case Canvas.UP:
                case Canvas.LEFT:
                    if (focusState == 2) {
                        focusState = 1;
                        this.repaint(selectedCol * cellWidth, (selectedRow - 1) * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                        this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                cellWidth, cellHeight * rowSpan);
                    } else {
                        if (selectedCol > 0) {
                            selectedCol--;
                            this.repaint((selectedCol + 1) * cellWidth,
                                    selectedRow * cellHeight, cellWidth,
                                    cellHeight * rowSpan);
                            this.repaint(selectedCol * cellWidth, selectedRow * cellHeight,
                                    cellWidth, cellHeight * rowSpan);
                        } else {
                            if (selectedRow > 0) {
                                selectedRow--;
                                this.repaint(selectedCol * cellWidth,
                                        (selectedRow + 1) * cellHeight, cellWidth,
                                        cellHeight * rowSpan);
                                // A backward wrap goes to the last column of the previous row;
                                // this path checks against 0 rather than the fixed rows and
                                // columns.
                                selectedCol = columnCount - 1;
                                this.repaint(selectedCol * cellWidth,
                                        selectedRow * cellHeight, cellWidth,
                                        cellHeight * rowSpan);
                            } else {
                                this.cursorVisible = false;
                                focusState = 0;
                                this.repaint(selectedCol * cellWidth,
                                        (selectedRow - 1) * cellHeight,
                                        cellWidth, cellHeight * rowSpan);
                                this.repaint(selectedCol * cellWidth,
                                        selectedRow * cellHeight, cellWidth,
                                        cellHeight * rowSpan);
                                return false;
                            }
                        }
                    }
                    break;
            }
        }
        // Asks the form to keep the selected cell visible, using a width of one column unit.
        visRect[0] = getColumnX(selectedCol);
        visRect[1] = selectedRow * cellHeight;
        visRect[2] = cellWidth;
        visRect[3] = cellHeight;
        return true;
    }

    /**
     * Null or empty text returns before the record field is touched.
     */
    public void loadText(String text) {
        int row = fixedRows;
        int col = fixedColumns;
        int i = 0;
        if (text == null) {
            return;
        }
        if (text.length() <= 0) {
            return;
        }
        // Fills cells in reading order from the first non-fixed row and column, taking
        // columnWidths[col] characters per cell. It stops when the rest is shorter than the next
        // cell or the rows run out. E.g. widths 1, columnCount 3, rowCount 2, fixedColumns 1 and
        // text abcde put a, b, c, d in two rows and leave e out.
        while (i + columnWidths[col] <= text.length()) {
            cells[row][col] = text.substring(i, i + columnWidths[col]);
            i += columnWidths[col];
            col++;
            if (col >= columnCount) {
                row++;
                col = fixedColumns;
                if (row == rowCount) {
                    break;
                }
            }
        }
        // The whole text is stored, even when part of it did not fit in the cells.
        recordField.content.setValue(text);
    }

    public SafeRecordField getRecordField() {
        return recordField;
    }

    /**
     * Name da implementare come inferfaccia
     */
    public String getName() {
        // Same padded joining as getContentText.
        String ret = "";
        for (int i = fixedRows; i < rowCount; i++) {
            ret += buildRowText(i);
        }
        return ret;
    }

    /**
     * Dewscription da implementare come interfaccia
     */
    public String getDescription() {
        // Always empty.
        return "";
    }
}
