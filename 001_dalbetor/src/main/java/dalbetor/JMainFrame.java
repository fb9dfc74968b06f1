/*
 * Builds the main window of the password generator: a menu bar with a look-and-feel chooser and
 * help entries, a grid with one check box, reset button and text field per character set, length
 * spinners, a Create button, a read-only password field and a status bar. The widgets start from
 * the shared settings in Main.m_settings, and setGuiDataToSettings copies them back. That copy
 * runs before each password is built, because Main.doCreatePassword reads only the settings. It
 * also runs through doSaveSettings when the window closes or a restart is requested, so the file
 * on disk matches the screen.
 */
package dalbetor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.SoftBevelBorder;

import shared.browserlaunch.JBrowserLaunch;
import shared.classpathhelper.JClassPathHelper;
import shared.datetimedisplay.JDateTimeDisplay;
import shared.files.JPathHelper;
import shared.jinfohelper.JInfoHelper;
import shared.layout.JGridBagPanel;
import shared.numberspinner.JNumberSpinner;
import shared.popupmenu.JStatusMenu;
import shared.popupmenu.JStatusMenuItem;
import shared.popupmenu.JStatusRadioButtonMenuItem;
import shared.statusbar.JStatusBar;

/**
 * Main GUI.
 */
public class JMainFrame extends JFrame {
	/**
	 * The three arrays hold one widget per set and share its index; set i uses resource keys
	 * ending in i + 1, as in setname_1 for index 0.
	 */
	private JCheckBox[] m_setCheckBox = new JCheckBox[Main.m_numberOfSets];
	private JTextField[] m_setTextField = new JTextField[Main.m_numberOfSets];
	private JButton[] m_resetButton = new JButton[Main.m_numberOfSets];
	private JNumberSpinner m_spinnerMin;
	private JNumberSpinner m_spinnerMax;
	private JTextField m_pass;

	private JMenuBar m_menuBar;
	private JStatusBar m_statusBar;
	private JDateTimeDisplay m_dateTimeDisplay;

	/**
	 * Single-entry array read by the About dialog and the web menu item.
	 */
	private final static String[] m_homepage = { "http://jpasswordgen.example/" };

	/* Constructor */
	public JMainFrame() {
		super("");

		setIconImage(Main.m_icon16.getImage());
		setTitle(Main.getString("caption"));

		// Window listeners are notified before the frame's default close operation is applied, so
		// the settings are written before EXIT_ON_CLOSE, set in Main, ends the program.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doSaveSettings();
			}
		});

		m_menuBar = new JMenuBar();
		setJMenuBar(m_menuBar);

		/* Statusbar */
		m_statusBar = new JStatusBar(Main.getString("welcome"));

		m_dateTimeDisplay = new JDateTimeDisplay();
		m_dateTimeDisplay.setTimeFormat(DateFormat.MEDIUM);
		m_dateTimeDisplay.setDateFormat(DateFormat.LONG);
		m_dateTimeDisplay.setSeparator(" - ");

		/* Einstellungen */
		JStatusMenu menu = new JStatusMenu(Main.getString("menu_extra"), m_statusBar);

		/* Look & Feel */
		final JMenu lfMenu = new JMenu(Main.getString("menu_lookandfeel"));

		// One radio item per installed look and feel; its action command carries the class name,
		// so the handler can store it and match the other items against it.
		UIManager.LookAndFeelInfo[] lf = UIManager.getInstalledLookAndFeels();
		for (UIManager.LookAndFeelInfo lfListEntry : lf) {
			JStatusRadioButtonMenuItem lfListItem = new JStatusRadioButtonMenuItem(lfListEntry.getName(), String.format(Main.getString("statusbar_menu_extra_lf_help"), lfListEntry.getName()), m_statusBar);
			lfListItem.setActionCommand(lfListEntry.getClassName());
			lfListItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						Main.m_settings.setLookAndFeel(e.getActionCommand());

						/* Set selected */
						int count = lfMenu.getItemCount();
						for (int i = 0; i < count; i++) {
							JStatusRadioButtonMenuItem item = (JStatusRadioButtonMenuItem) lfMenu.getItem(i);
							item.setSelected(item.getActionCommand().equals(e.getActionCommand()));
						}
					} catch (Exception ex) {
					}

					/* Soll das Programm neu geladen werden? */
					if (JOptionPane.showConfirmDialog(Main.m_mainFrame, Main.m_settings.getResBundle().getString("lookandfeel_restart_ask").replace("\\n", "\n"), Main.getMessageBoxCaption(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == 0) {
						try {
							String classPath = JClassPathHelper.getClassPath(this, true);
							// When no class path is found, nothing else happens and the window
							// stays visible.
							if (classPath != null) {
								doSaveSettings();
								JMainFrame.this.setVisible(false);
								classPath = JPathHelper.addSeparator(classPath);
								// The launcher jar is expected in the same directory as the class
								// path entry returned above.
								String prog = classPath + "jstart.jar";

								String[] args = new String[] {
										JInfoHelper.getJavaExecutablePath(), /* Programm */
										"-jar", /* Option */
										prog /* jar */
								};

								if (Main.m_settings.isDebug()) {
									System.err.println(args[0]);
									System.err.println(prog);
								}

								// exec starts the new process without waiting for it, and
								// System.exit then leaves only the new instance running.
								Runtime.getRuntime().exec(args);
								System.exit(0);
							}
						} catch (Exception ex) {
							// If building the command or starting the process throws, the hidden
							// window is shown again.
							JMainFrame.this.setVisible(true);
							System.err.println(ex);
						}
					}
				}
			});

			lfListItem.setSelected(Main.m_settings.getLookAndFeel().equals(lfListEntry.getClassName()));
			lfMenu.add(lfListItem);
		}

		menu.add(lfMenu);

		m_menuBar.add(menu);

		/* Hilfemenue */
		JStatusMenu menu3 = new JStatusMenu(Main.getString("menu_help"), m_statusBar);

		JStatusMenuItem menuItem = new JStatusMenuItem(Main.getString("menu_help_help"), Main.getString("statusbar_menu_help_help_help"), m_statusBar);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		menu3.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The help file name comes from the bundle and is resolved by getResource relative
				// to this package.
				new JBrowser(Main.m_mainFrame, this.getClass().getResource(Main.getString("helpfile"))).setVisible(true);
			}
		});

		menuItem = new JStatusMenuItem(Main.getString("menu_help_about"), Main.getString("statusbar_menu_help_about_help"), m_statusBar);
		menu3.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringBuilder msg = new StringBuilder();
				msg.append(Main.m_versionString).append("\n\nHomepage:\n");
				msg.append(m_homepage[0]).append("\n\n");
				// Debug mode asks for the more detailed Java information, level 2 instead of 1,
				// and also appends the memory figures below.
				msg.append(JInfoHelper.getJavaInfo(Main.m_settings.isDebug() ? 2 : 1));

				if (Main.m_settings.isDebug()) {
					msg.append("\n\nMemory: (total, free, max): " + Runtime.getRuntime().totalMemory() + ", " + Runtime.getRuntime().freeMemory() + ", " + Runtime.getRuntime().maxMemory());
				}

				JOptionPane.showMessageDialog(Main.m_mainFrame, msg.toString(), Main.getMessageBoxCaption(), JOptionPane.PLAIN_MESSAGE, Main.m_icon32);
			}
		});

		menu3.addSeparator();

		menuItem = new JStatusMenuItem(Main.getString("menu_help_web"), Main.getString("statusbar_menu_help_web_help"), m_statusBar);
		menu3.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When no browser can be opened, the message shows the address so the user can
				// open it by hand.
				if (!JBrowserLaunch.openURL(m_homepage[0])) {
					JOptionPane.showMessageDialog(Main.m_mainFrame, String.format(Main.getString("msg_browserlaunch_failed"), m_homepage[0]), Main.getMessageBoxCaption(), JOptionPane.PLAIN_MESSAGE,
							Main.m_icon32);
				}
			}
		});

		m_menuBar.add(menu3);

		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());

		JGridBagPanel panel = new JGridBagPanel();

		int y = 0;
		int x = 0;

		// Minimum size of each set field; the password field further down is sized from it to span
		// both columns.
		Dimension sizeTextField = new Dimension(230, 20);

		/* Sets: three per column */
		for (int i = 0; i < Main.m_numberOfSets; i++) {
			m_setCheckBox[i] = new JCheckBox(Main.getString(String.format("setname_%1$d", (i + 1))), Main.m_settings.isSet(i));
			m_setCheckBox[i].setToolTipText(Main.getString(String.format("setname_tooltip_%1$d", (i + 1))));

			// Final copy of the loop index, captured by the anonymous listeners of this set.
			final int setIndex = i;
			m_setCheckBox[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doSetSetState(setIndex, ((JCheckBox) e.getSource()).isSelected());
				}
			});
			// The check box and the reset button below share grid cell (x, y): one is anchored
			// west, the other east.
			panel.addComponent(m_setCheckBox[i], x, y, GridBagConstraints.WEST, new Insets(2, 0, 0, 0));

			m_resetButton[i] = new JButton(Main.getString("reset"));
			m_resetButton[i].setToolTipText(Main.getString(String.format("reset_tooltip_%1$d", (i + 1))));
			m_resetButton[i].getPreferredSize();
			m_resetButton[i].setDefaultCapable(false);
			m_resetButton[i].setMargin(new Insets(0, 0, 0, 0));
			m_resetButton[i].setMinimumSize(new Dimension(45, 20));
			m_resetButton[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reset only puts the default characters back into the field; the settings
					// change when the GUI is next copied into them.
					m_setTextField[setIndex].setText(Main.m_settings.getDefSet(setIndex));
				}
			});
			panel.addComponent(m_resetButton[i], x, y, GridBagConstraints.EAST, new Insets(2, 0, 0, 7));

			/* Nächste Zeile */
			y++;
			m_setTextField[i] = new JTextField(Main.m_settings.getSet(i), 35);
			m_setTextField[i].setMinimumSize(sizeTextField);
			m_setTextField[i].setEnabled(Main.m_settings.isSet(i));
			m_setTextField[i].setToolTipText(Main.getString(String.format("set_tooltip_%1$d", (i + 1))));
			panel.addComponent(m_setTextField[i], x, y, GridBagConstraints.WEST, new Insets(3, 0, 15, 7));

			/* Nächste Zeile, nach dem dritten Set nächste Spalte */
			y++;
			// Third set done: switch to the second column for sets 4 to 6.
			if (i == 2) {
				x++;
				y = 0;
			}

			// Applies the saved enabled state to both the field and its reset button, so an
			// unchecked set starts with both greyed out.
			doSetSetState(i, Main.m_settings.isSet(i));
		}

		/* Naechste Zeile */
		y++;
		/* Labels */
		panel.addComponent(new JLabel(Main.getString("min")), 0, y, GridBagConstraints.WEST, new Insets(0, 0, 0, 0));
		// With y at 7 after the set grid, the labels take row 7, the spinners row 8 and the
		// password field row 9.
		panel.addComponent(new JLabel(Main.getString("max")), 1, y, GridBagConstraints.WEST, new Insets(0, 0, 0, 0));
		/* Naechste Zeile */
		y++;
		// Both spinners allow 0 to 30 in steps of 1. A minimum above the maximum is accepted here,
		// because doCreatePassword swaps the two.
		m_spinnerMin = new JNumberSpinner(new SpinnerNumberModel(Main.m_settings.getMin(), 0, 30, 1));
		m_spinnerMin.setToolTipText(Main.getString("tooltip_min"));
		panel.addComponent(m_spinnerMin, 0, y, GridBagConstraints.WEST, new Insets(0, 0, 15, 7));
		m_spinnerMax = new JNumberSpinner(new SpinnerNumberModel(Main.m_settings.getMax(), 0, 30, 1));
		m_spinnerMax.setToolTipText(Main.getString("tooltip_max"));
		panel.addComponent(m_spinnerMax, 1, y, GridBagConstraints.WEST, new Insets(0, 0, 15, 7));

		JButton btnCreate = new JButton("Create");
		// Create shares the Max spinner's cell, anchored east, and is the root pane's default
		// button, so Enter triggers it.
		panel.addComponent(btnCreate, 1, y, GridBagConstraints.EAST, new Insets(3, 0, 15, 7));
		this.getRootPane().setDefaultButton(btnCreate);

		btnCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The settings must be updated first, because doCreatePassword reads only them.
				// The new password is then selected, copied to the system clipboard, and the
				// selection cleared again.
				setGuiDataToSettings();
				m_pass.setText(Main.doCreatePassword());
				m_pass.selectAll();
				m_pass.copy();
				m_pass.select(0, 0);
			}
		});
		btnCreate.setToolTipText(Main.getString("tooltip_create"));

		y++;
		m_pass = new JTextField("");
		// Bold font whose size comes from the settings, 36 by default.
		m_pass.setFont(m_pass.getFont().deriveFont(Font.BOLD, Main.m_settings.getPassFontSize()));
		m_pass.setHorizontalAlignment(JTextField.CENTER);
		// Width 2 × 230 + 7 = 467 covers both set columns plus the 7-pixel right inset; the grid
		// width of 2 below lets it span them.
		m_pass.setMinimumSize(new Dimension((sizeTextField.width * 2) + 7, 50));
		m_pass.setEditable(false);
		m_pass.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		m_pass.setToolTipText(Main.getString("tooltip_pass"));
		panel.addComponent(m_pass, 0, y, GridBagConstraints.WEST, new Insets(3, 0, 15, 7), 2, 1);

		c.add(panel, BorderLayout.CENTER);

		/* Statusbar */
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BorderLayout(0, 0));
		statusPanel.add(m_statusBar, BorderLayout.CENTER);
		m_dateTimeDisplay.setText("XXX");
		statusPanel.add(m_dateTimeDisplay, BorderLayout.EAST);
		c.add(statusPanel, BorderLayout.SOUTH);

		// The explicit preferred size makes pack size the frame to 500 by 400, and the user cannot
		// resize it.
		setPreferredSize(new Dimension(500, 400));
		setResizable(false);
		pack();
	}

	/* Activate/Deactivate set*/
	private void doSetSetState(int nr, boolean state) {
		// Only greys out or re-enables the widgets; whether the set is used is read from its check
		// box in setGuiDataToSettings.
		m_setTextField[nr].setEnabled(state);
		m_resetButton[nr].setEnabled(state);
	}

	/* Get GUI data to settings */
	private void setGuiDataToSettings() {
		// Copies every set's check box state and text, whether enabled or not, so a disabled set
		// still keeps its edited characters.
		for (int i = 0; i < Main.m_numberOfSets; i++) {
			Main.m_settings.setIsSet(i, m_setCheckBox[i].isSelected());
			Main.m_settings.setSet(i, m_setTextField[i].getText());
		}

		// The spinner values are Integer because both models are built from int arguments.
		Main.m_settings.setMin(((Integer) m_spinnerMin.getValue()).intValue());
		Main.m_settings.setMax(((Integer) m_spinnerMax.getValue()).intValue());
	}

	/* Settings speichern */
	private void doSaveSettings() {
		setGuiDataToSettings();
		// The settings file sits directly in the user's home directory; addSeparator is applied to
		// the home path before the file name is appended.
		Main.m_settings.save(JPathHelper.addSeparator(System.getProperty("user.home")) + JSettings.SETTINGS_FILE);
	}

}
