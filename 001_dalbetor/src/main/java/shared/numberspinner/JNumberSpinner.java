/*
 * A JSpinner built on the given SpinnerNumberModel, adding no behaviour of its own.
 */
package shared.numberspinner;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner for numbers.
 */
public class JNumberSpinner extends JSpinner {
    public JNumberSpinner(SpinnerNumberModel model) {
        super(model);
    }
}
