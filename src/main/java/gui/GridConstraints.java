package gui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * Constraints that walk a grid of rows: nextRow goes to the first column of the next row,
 * nextColumn to the next column.
 */
final class GridConstraints extends GridBagConstraints {
    GridConstraints() {
        gridx = 0;
        gridy = 0;
        anchor = WEST;
        // 2 pixels above and below each cell, 4 on the left, 8 on the right.
        insets = new Insets( 2, 4, 2, 8 );
    }

    final GridConstraints nextRow() {
        gridx = 0;
        gridy++;
        return this;
    }

    final GridConstraints nextColumn() {
        gridx++;
        return this;
    }
}
