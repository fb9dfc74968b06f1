package shared.layout;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel on GridBagLayout that places each component by grid cell, anchor and insets.
 */
public class JGridBagPanel extends JPanel {
    public JGridBagPanel() {
        super(new GridBagLayout());
    }

    /* Add a component that takes one cell */
    public void addComponent(Component c, int x, int y, int anchor, Insets insets) {
        addComponent(c, x, y, anchor, insets, 1, 1);
    }

    /* Add a component that takes width x height cells */
    public void addComponent(Component c, int x, int y, int anchor, Insets insets, int width, int height) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = width;
        gbc.gridheight = height;
        gbc.anchor = anchor;
        gbc.insets = insets;
        add(c, gbc);
    }
}
