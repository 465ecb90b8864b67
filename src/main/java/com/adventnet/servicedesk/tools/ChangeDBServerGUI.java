/*
 * A Swing window lets an operator choose SQL Server or PostgreSQL, enter host, port, database,
 * credentials and, for SQL Server, a master key, then test or save that connection through
 * ChangeDBServer. initComponents loads the active database's stored details, places every widget
 * with fixed bounds and wires the listeners. Switching the server type reloads details and shifts
 * the lower rows by 60 or 120 pixels, with prevServerType recording the previous type so each
 * shift runs once per real change. For SQL Server, getNamedInstance reads the host's instance list
 * over UDP, and the chosen entry fills host and port. Saving runs field checks, an optional AG
 * check and a FIPS password-length check, then creates the database, writes the configuration and
 * exits the process on success.
 */
package com.adventnet.servicedesk.tools;

import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

import com.calvodex.servicedesk.tools.AGVerifier;
import com.calvodex.servicedesk.updatemgr.util.UpdateDatabaseParams;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

public class ChangeDBServerGUI extends JFrame {
	/**
	 * Shared by every handler for logging and error dialogs; because it is built in the static
	 * block, a construction failure makes the class unusable.
	 */
	private static final StandaloneLogger STANDALONELOGGER;

	static {
		try {
			STANDALONELOGGER = new StandaloneLogger("ChangeDBServer_", true, false);
		} catch (Exception e) {
			// A static initializer cannot throw a checked exception, so any failure is wrapped in
			// this unchecked error.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Server type that was shown before the latest combo change, and null until the first change.
	 * The layout shift in the type listener compares against it, so fields move only when the type
	 * actually flips between the two choices.
	 */
	private String prevServerType = null;
	private JComboBox serverType, sqlinstance;
	private JLabel sqlinstancelabel, serverTypeLabel, addressLabel, dblabel, portlabel, userLabel, pwdlabel, masterKeyLabel;
	private JPasswordField password;
	private JPasswordField masterKey;
	private JTextField serverAddress;
	private JTextField database;
	private JTextField userName;
	private JTextField port;
	private JToggleButton cancelButton, testButton, saveButton;
	private JPanel jPanel1 = new JPanel();
	private JLabel hostTypeLabel;
	private JRadioButton defaultRadioButton, aoagRadioButton;
	private JLabel connectUsingLabel;
	private JRadioButton sqlServerAuth, windowsAuth;

	/**
	 * This constructor initializes the GUI DBConf
	 */
	public ChangeDBServerGUI() {
		initComponents();
	}

	private void initComponents() {
		serverTypeLabel = new JLabel();
		serverType = new JComboBox();
		sqlinstance = new JComboBox();
		sqlinstancelabel = new JLabel();
		addressLabel = new JLabel();
		serverAddress = new JTextField();
		port = new JTextField();
		dblabel = new JLabel();
		portlabel = new JLabel();
		database = new JTextField();
		userLabel = new JLabel();
		userName = new JTextField();
		pwdlabel = new JLabel();
		masterKeyLabel = new JLabel();
		password = new JPasswordField();
		masterKey = new JPasswordField();
		cancelButton = new JToggleButton();
		testButton = new JToggleButton();
		saveButton = new JToggleButton();
		hostTypeLabel = new JLabel();
		defaultRadioButton = new JRadioButton("Default");
		aoagRadioButton = new JRadioButton("AG");
		connectUsingLabel = new JLabel();
		sqlServerAuth = new JRadioButton("SQL Server Authentication");
		windowsAuth = new JRadioButton("Windows Authentication");

		// Plain label text for the help link; the hover handlers swap it for an underlined HTML
		// version and restore it on exit.
		String text = "( ? )";
		JLabel hyperlink = new JLabel(text);

		// Closing the window ends the whole JVM, the same as Cancel.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		jPanel1.setBorder(BorderFactory.createTitledBorder("Database Setup Wizard"));

		serverTypeLabel.setText("Server Type");
		add(serverTypeLabel);
		serverTypeLabel.setBounds(40, 70, 100, 20);

		// These two display strings are the keys that every handler and save path compares
		// against, so renaming one means changing every comparison with it.
		serverType.setModel(new DefaultComboBoxModel(new String[] { "SQL Server", "PostgreSQL Server" }));
		add(serverType);
		serverType.setBounds(180, 70, 180, 24);
		// On a type change, loads that type's details (second argument true), shows or hides the
		// SQL Server-only widgets, moves rows to match, then copies host, port and database and
		// clears both credential fields.
		serverType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				HashMap hash = null;
				String stype = serverType.getSelectedItem().toString();
				try {
					if ("SQL Server".equals(stype)) {
						hash = ChangeDBServer.getDBDetails("mssql", true);
						// The instance list is fetched from the stored host, which means a UDP
						// round trip on each switch to SQL Server.
						sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(hash.get("HOST").toString())));
						// The AOAG flag is compared as a string; a missing key throws here and is
						// handled by the catch below.
						if (hash.get("AOAG").toString().equals("true")) {
							aoagRadioButton.setSelected(true);
						} else {
							defaultRadioButton.setSelected(true);
						}
						// The cast unboxes a Boolean from the map. Windows authentication disables
						// and blanks the user and password fields and greys them out.
						if ((boolean) hash.get("windowsAuth")) {
							windowsAuth.setSelected(true);
							userName.setEnabled(false);
							password.setEnabled(false);
							userName.setBackground(Color.LIGHT_GRAY);
							password.setBackground(Color.LIGHT_GRAY);
							userName.setText("");
							password.setText("");
						} else {
							sqlServerAuth.setSelected(true);
						}
						sqlinstance.setVisible(true);
						sqlinstancelabel.setVisible(true);
						hostTypeLabel.setVisible(true);
						defaultRadioButton.setVisible(true);
						aoagRadioButton.setVisible(true);
						hyperlink.setVisible(true);
						// The authentication choice is offered only when ChangeDBServer reports a
						// Windows OS; elsewhere those widgets keep their previous visibility.
						if (ChangeDBServer.getIsWindowsOS()) {
							connectUsingLabel.setVisible(true);
							windowsAuth.setVisible(true);
							sqlServerAuth.setVisible(true);
						}
						masterKeyLabel.setVisible(true);
						masterKey.setVisible(true);
						// The field is set to the default key only when the stored key is absent,
						// empty or equal to that default; otherwise the field keeps its current
						// text.
						String masKey = ChangeDBServer.loadDefaultMasterKeyfrom_mssql();
						String masterKey_old = hash.get("masterKey") != null ? hash.get("masterKey").toString() : null;
						if (masterKey_old == null || masterKey_old.isEmpty() || masterKey_old.equals(masKey)) {
							masterKey.setText(masKey);
						}
						// Moving from PostgreSQL to SQL Server pushes host and port down 60 pixels
						// to make room for the host-type and authentication rows, and the rows
						// below down 120 to make room for the instance list as well. For example,
						// the database label goes from y 200 to 320, the same place initComponents
						// uses for SQL Server.
						if ("PostgreSQL Server".equals(prevServerType)) {
							portlabel.setLocation((int) portlabel.getLocation().getX(), (int) portlabel.getLocation().getY() + 60);
							port.setLocation((int) port.getLocation().getX(), (int) port.getLocation().getY() + 60);
							addressLabel.setLocation((int) addressLabel.getLocation().getX(), (int) addressLabel.getLocation().getY() + 60);
							serverAddress.setLocation((int) serverAddress.getLocation().getX(), (int) serverAddress.getLocation().getY() + 60);
							database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() + 60 + 60);
							dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() + 60 + 60);
							userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() + 60 + 60);
							userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() + 60 + 60);
							pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() + 60 + 60);
							password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() + 60 + 60);
							masterKeyLabel.setLocation((int) masterKeyLabel.getLocation().getX(), (int) masterKeyLabel.getLocation().getY() + 60 + 60);
							masterKey.setLocation((int) masterKey.getLocation().getX(), (int) masterKey.getLocation().getY() + 60 + 60);
							saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() + 60 + 60);
							cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() + 60 + 60);
							testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() + 60 + 60);
						}
					} else if ("PostgreSQL Server".equals(stype)) {
						hash = ChangeDBServer.getDBDetails("postgres", true);
						sqlinstance.setVisible(false);
						sqlinstancelabel.setVisible(false);
						masterKeyLabel.setVisible(false);
						masterKey.setVisible(false);
						hostTypeLabel.setVisible(false);
						defaultRadioButton.setVisible(false);
						aoagRadioButton.setVisible(false);
						hyperlink.setVisible(false);
						connectUsingLabel.setVisible(false);
						windowsAuth.setVisible(false);
						sqlServerAuth.setVisible(false);
						// This reverses the 60 and 120 pixel shifts. It also re-enables the
						// credential fields, which Windows authentication may have disabled and
						// which PostgreSQL always needs.
						if ("SQL Server".equals(prevServerType)) {
							portlabel.setLocation((int) portlabel.getLocation().getX(), (int) portlabel.getLocation().getY() - 60);
							port.setLocation((int) port.getLocation().getX(), (int) port.getLocation().getY() - 60);
							addressLabel.setLocation((int) addressLabel.getLocation().getX(), (int) addressLabel.getLocation().getY() - 60);
							serverAddress.setLocation((int) serverAddress.getLocation().getX(), (int) serverAddress.getLocation().getY() - 60);

							database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() - 60 - 60);
							dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() - 60 - 60);
							userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() - 60 - 60);
							userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() - 60 - 60);
							userName.setEnabled(true);
							userName.setBackground(Color.WHITE);
							pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() - 60 - 60);
							password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() - 60 - 60);
							password.setEnabled(true);
							password.setBackground(Color.WHITE);
							masterKeyLabel.setLocation((int) masterKeyLabel.getLocation().getX(), (int) masterKeyLabel.getLocation().getY() - 60 - 60);
							masterKey.setLocation((int) masterKey.getLocation().getX(), (int) masterKey.getLocation().getY() - 60 - 60);
							saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() - 60 - 60);
							cancelButton.setLocation((int) cancelButton.getLocation().getX(), (int) cancelButton.getLocation().getY() - 60 - 60);
							testButton.setLocation((int) testButton.getLocation().getX(), (int) testButton.getLocation().getY() - 60 - 60);
						}
					}
				} catch (Exception e) {
					STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while getting DB details", false, true, e, false);
					// When loading failed before any details were returned, nothing can be filled,
					// so the handler stops. With details present it carries on despite the logged
					// error.
					if (hash == null) {
						return;
					}
				}
				// Every type change clears the credentials, so the user must enter them again.
				// prevServerType is updated last so the next change knows the layout it starts
				// from.
				serverAddress.setText(hash.get("HOST").toString());
				port.setText(hash.get("PORT").toString());
				database.setText(hash.get("DATABASE").toString());
				userName.setText("");
				password.setText("");
				prevServerType = stype;
			}
		});

		// Initial load: the active name ("mssql" or "postgres") is mapped to its display string
		// and its details are read with the flag false. If nothing could be loaded, the tool shows
		// an error and exits with status 1.
		HashMap hash = null;
		String stype = null;

		try {
			stype = ChangeDBServer.getActiveDBName();
			hash = ChangeDBServer.getDBDetails(stype, false);
			if ("mssql".equals(stype)) {
				stype = "SQL Server";
				sqlinstance.setVisible(true);
				sqlinstancelabel.setVisible(true);
				masterKeyLabel.setVisible(true);
				masterKey.setVisible(true);
				hostTypeLabel.setVisible(true);
				defaultRadioButton.setVisible(true);
				aoagRadioButton.setVisible(true);
				if (ChangeDBServer.getIsWindowsOS()) {
					connectUsingLabel.setVisible(true);
					windowsAuth.setVisible(true);
					sqlServerAuth.setVisible(true);
				}
			} else if ("postgres".equals(stype)) {
				stype = "PostgreSQL Server";
				sqlinstance.setVisible(false);
				sqlinstancelabel.setVisible(false);
				masterKeyLabel.setVisible(false);
				masterKey.setVisible(false);
				hostTypeLabel.setVisible(false);
				defaultRadioButton.setVisible(false);
				aoagRadioButton.setVisible(false);
				connectUsingLabel.setVisible(false);
				windowsAuth.setVisible(false);
				sqlServerAuth.setVisible(false);
			}
			// JComboBox.setSelectedItem fires the action listener above, so it runs once here
			// while prevServerType is still null and no shift happens. The fields it fills are
			// overwritten later from this method's own hash.
			serverType.setSelectedItem(stype);
		} catch (Exception e) {
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while getting DB details", false, true, e, false);
			if (hash == null) {
				JOptionPane.showMessageDialog(null, "Exception while getting DB details", "Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}

		hostTypeLabel.setText("Host Type");
		add(hostTypeLabel);
		hostTypeLabel.setBounds(40, 110, 200, 15);

		ButtonGroup bg = new ButtonGroup();
		bg.add(defaultRadioButton);
		bg.add(aoagRadioButton);
		add(defaultRadioButton);
		defaultRadioButton.setBounds(180, 110, 80, 15);
		add(aoagRadioButton);
		aoagRadioButton.setBounds(270, 110, 70, 15);
		try {
			// The active name is read again here. AG is selected only for SQL Server with a stored
			// AOAG of "true"; PostgreSQL and every other case select Default.
			if ("mssql".equals(ChangeDBServer.getActiveDBName()) && hash.get("AOAG").toString().equals("true")) {
				aoagRadioButton.setSelected(true);
			} else {
				defaultRadioButton.setSelected(true);
			}
		} catch (Exception e) {
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while getting DB details", false, true, e, false);
		}

		try {
			if ("mssql".equals(ChangeDBServer.getActiveDBName())) {
				// Mirrors the type listener: stored Windows authentication disables and blanks the
				// credentials, otherwise SQL Server authentication is selected.
				if ((boolean) hash.get("windowsAuth")) {
					windowsAuth.setSelected(true);
					userName.setEnabled(false);
					password.setEnabled(false);
					userName.setText("");
					password.setText("");
					userName.setBackground(Color.LIGHT_GRAY);
					password.setBackground(Color.LIGHT_GRAY);
				} else {
					sqlServerAuth.setSelected(true);
				}
			}
		} catch (Exception e) {
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while getting DB details", false, true, e, false);
		}

		hyperlink.setForeground(Color.BLUE.darker());
		hyperlink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		hyperlink.setToolTipText("AG Help");

		// A click opens the AG help page in the default browser; failure, for example when no
		// desktop browser is available, is only logged.
		hyperlink.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					java.awt.Desktop.getDesktop().browse(new java.net.URI("https://help.vendor.example/mssql-aoag/"));
				} catch (Exception e1) {
					STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while opening the file browser", false, true, e1, false);
				}

			}

			public void mouseExited(MouseEvent e) {
				hyperlink.setText(text);
			}

			public void mouseEntered(MouseEvent e) {
				hyperlink.setText("<html><a href=''>" + text + "</a></html>");
			}
		});
		add(hyperlink);
		hyperlink.setBounds(350, 110, 50, 15);

		connectUsingLabel.setText("Connect Using:");
		add(connectUsingLabel);
		connectUsingLabel.setBounds(40, 140, 200, 15);

		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(sqlServerAuth);
		bg2.add(windowsAuth);
		add(sqlServerAuth);
		sqlServerAuth.setBounds(150, 135, 200, 30);
		add(windowsAuth);
		windowsAuth.setBounds(150, 160, 200, 30);
		// Releasing Default queries the instances of the typed host again and, unless AG is
		// selected, fills host and port from the first entry. Entries are "server;instance;port",
		// so "DB1;SQLEXPRESS;1433" sets host DB1 and port 1433, while a two-part entry sets only
		// the host.
		defaultRadioButton.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String stype = serverType.getSelectedItem().toString();
				if ("SQL Server".equals(stype)) {
					sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
					if (sqlinstance.getSelectedItem() != null && !aoagRadioButton.isSelected()) {
						String instance_details = sqlinstance.getSelectedItem().toString();
						String values[] = instance_details.split(";");
						serverAddress.setText(values[0]);
						if (values.length > 2) {
							port.setText(values[2]);
						}
					}
				}
			}
		});
		// Choosing SQL Server authentication makes the credential fields editable again. This
		// applies only while SQL Server is the selected type.
		sqlServerAuth.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String stype = serverType.getSelectedItem().toString();
				if ("SQL Server".equals(stype)) {
					userName.setEnabled(true);
					password.setEnabled(true);
					userName.setBackground(Color.WHITE);
					password.setBackground(Color.WHITE);
				}
			}
		});
		// Windows authentication needs no typed credentials, so the fields are blanked and locked;
		// doSaveDBOperation then skips their emptiness checks.
		windowsAuth.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				String stype = serverType.getSelectedItem().toString();
				if ("SQL Server".equals(stype)) {
					userName.setEnabled(false);
					password.setEnabled(false);
					userName.setText("");
					password.setText("");
					userName.setBackground(Color.LIGHT_GRAY);
					password.setBackground(Color.LIGHT_GRAY);
				}
			}
		});
		// Leaving the host field triggers the same instance lookup as the Default button. This can
		// replace the typed host with the server name the response reports.
		serverAddress.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				String stype = serverType.getSelectedItem().toString();
				if ("SQL Server".equals(stype)) {
					sqlinstance.setModel(new DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
					if (sqlinstance.getSelectedItem() != null && !aoagRadioButton.isSelected()) {
						String instance_details = sqlinstance.getSelectedItem().toString();
						String values[] = instance_details.split(";");
						serverAddress.setText(values[0]);
						if (values.length > 2) {
							port.setText(values[2]);
						}
					}
				}
			}
		});

		add(sqlinstancelabel);
		sqlinstancelabel.setText("Available SQL Server Instances");
		sqlinstancelabel.setBounds(40, 260, 420, 24);
		add(sqlinstance);
		sqlinstance.setBounds(40, 285, 320, 24);
		// Choosing an instance copies its host, and its port when the entry has a third part, into
		// the fields using the same "server;instance;port" split.
		sqlinstance.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				STANDALONELOGGER.recordAndDisplayinfo("STRING = " + sqlinstance.getSelectedItem(), false);
				String instance_details = sqlinstance.getSelectedItem().toString();
				String values[] = instance_details.split(";");
				serverAddress.setText(values[0]);
				if (values.length > 2) {
					port.setText(values[2]);
				}
			}
		});

		// Row offsets for SQL Server: 60 for host and port, then 120 for the rows below, matching
		// the listener's shifts. For SQL Server the host label sits at y 200 and the database
		// label at 320; for PostgreSQL they sit at 140 and 200.
		int inc = 0;
		if ("SQL Server".equals(stype)) {
			inc = 60;
		}

		addressLabel.setText("Host Name");
		add(addressLabel);
		addressLabel.setBounds(40, 140 + inc, 200, 15);
		// This hash comes from the initial load, not from the listener's load, so it decides the
		// starting values.
		serverAddress.setText(hash.get("HOST").toString());
		add(serverAddress);
		serverAddress.setBounds(180, 140 + inc, 180, 19);

		add(portlabel);
		portlabel.setText("Port");
		portlabel.setBounds(40, 170 + inc, 200, 15);
		add(port);
		port.setBounds(180, 170 + inc, 180, 19);
		port.setText(hash.get("PORT").toString());

		if ("SQL Server".equals(stype)) {
			inc = 120;
		}

		dblabel.setText("Database");
		add(dblabel);
		dblabel.setBounds(40, 200 + inc, 200, 15);
		database.setText(hash.get("DATABASE").toString());
		add(database);
		database.setBounds(180, 200 + inc, 180, 19);

		userLabel.setText("User Name");
		add(userLabel);
		userLabel.setBounds(40, 230 + inc, 200, 15);
		add(userName);
		// A missing user or password leaves the field empty, because setText(null) clears a text
		// component.
		userName.setText(hash.get("USER") != null ? hash.get("USER").toString() : null);
		userName.setBounds(180, 230 + inc, 180, 19);

		pwdlabel.setText("Password");
		add(pwdlabel);
		pwdlabel.setBounds(40, 260 + inc, 200, 15);
		add(password);
		password.setText(hash.get("PASSWORD") != null ? hash.get("PASSWORD").toString() : null);
		password.setBounds(180, 260 + inc, 180, 19);

		masterKeyLabel.setText("Master Key Password");
		add(masterKeyLabel);
		masterKeyLabel.setBounds(40, 290 + inc, 200, 15);
		add(masterKey);
		// The stored master key fills the field even for PostgreSQL, where the field is hidden.
		masterKey.setText(hash.get("masterKey").toString());
		masterKey.setBounds(180, 290 + inc, 180, 19);

		cancelButton.setText("Cancel");
		cancelButton.setToolTipText("Cancel");
		add(cancelButton);
		cancelButton.setBounds(190, 330 + inc, 80, 25);
		// Cancel exits on a mouse click or on Enter or Space while it has focus.
		cancelButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				System.exit(0);
			}
		});
		cancelButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keycode = e.getKeyCode();
				if (keycode == KeyEvent.VK_ENTER || keycode == KeyEvent.VK_SPACE) {
					System.exit(0);
				}
			}
		});

		testButton.setText("Test");
		testButton.setToolTipText("Test");
		add(testButton);
		testButton.setBounds(280, 330 + inc, 80, 25);
		// Clearing the toggle state makes this toggle button behave like a plain push button after
		// each release.
		testButton.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				testButton.setSelected(false);
				evt.getButton();
				doCheckDBOperation();
			}
		});
		testButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keycode = e.getKeyCode();
				if (keycode == KeyEvent.VK_ENTER || keycode == KeyEvent.VK_SPACE) {
					doCheckDBOperation();
				}
			}
		});

		saveButton.setText("Save");
		saveButton.setToolTipText("Save");
		add(saveButton);
		saveButton.setBounds(100, 330 + inc, 80, 25);
		// Save clears its toggle state in the same way, then runs the full validate-and-save
		// sequence.
		saveButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				saveButton.setSelected(false);
				doSaveDBOperation();
			}
		});
		saveButton.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int keycode = e.getKeyCode();
				if (keycode == KeyEvent.VK_ENTER || keycode == KeyEvent.VK_SPACE) {
					doSaveDBOperation();
				}
			}
		});
		// The titled panel is added last and spans the frame, giving the window its border.
		add(jPanel1);
		jPanel1.setBounds(0, 0, 450, 500);

	}

	/**
	 * Validates the entered details and saves the database configuration
	 */
	private void doSaveDBOperation() {
		// The steps run in a fixed order: encrypt the master key (SQL Server only), field checks
		// where the first failure wins, AG verification, FIPS check, then create and save. Any
		// failure leaves validation false and shows the stored message instead.
		boolean validation = true;
		String stype = serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = port.getText();
		String db = database.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		String masKey = "";
		boolean isWindowsAuth = windowsAuth.isSelected();
		boolean isAOAG = aoagRadioButton.isSelected();
		if ("SQL Server".equals(stype)) {
			try {
				// This installs the AES-256 implementation in CryptoUtil before encrypting. If
				// encryption fails, masKey stays "" while the checks go on.
				CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
				masKey = CryptoUtil.encrypt(masterKey.getText());
			} catch (Exception e) {
				STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while decrypting Master Key", true, true, e, false);
			}
		}
		String err = null;
		// Only the first failing check is reported. Credential checks are skipped under Windows
		// authentication, and the port is parsed as an int only after every emptiness check
		// passes, so "14a3" gives the port error at that point.
		if (sname.trim().equals("")) {
			err = "Please enter the valid server address !!!";
			validation = false;
		} else if (sport.trim().equals("")) {
			err = "Please enter the valid server port !!!";
			validation = false;
		} else if (db.trim().equals("")) {
			err = "Please enter the valid database !!!";
			validation = false;
		} else if (uname.trim().equals("") && !isWindowsAuth) {
			err = "Please enter the valid username !!!";
			validation = false;
		} else if (pwd.trim().equals("") && !isWindowsAuth) {
			err = "Please enter the valid password !!!";
			validation = false;
		} else if ("SQL Server".equals(stype) && masterKey.getText().trim().equals("")) {
			err = "Please enter the valid Master Key !!!";
			validation = false;
		} else {
			try {
				Integer.parseInt(sport);
			} catch (Exception e) {
				err = "Please enter the valid server port !!!";
				validation = false;
			}
		}
		try {
			String connectionUrl;
			// AG verification runs only for a valid SQL Server entry with AG chosen and the JVM
			// property skipAGVerification not set to true, case ignored; for example,
			// -DskipAGVerification=true skips it.
			Boolean skipAGVerification = Boolean.parseBoolean(System.getProperty("skipAGVerification", "false"));
			if (validation && isAOAG && "SQL Server".equals(stype) && !skipAGVerification) {
				connectionUrl = ChangeDBServer.getConnectionURL("mssql", sname, sport, db, isWindowsAuth);
				AGVerifier.getInstance(new String[] { "mssql", connectionUrl, uname, pwd, db, masKey }).verifyAGConfiguration(false);
			}
		} catch (Exception e) {
			// The exception message is used as the error code. A message containing AG1008 only
			// raises a warning and the save continues, while any other failure stops the save.
			String errorCode = e.getMessage();
			err = "AG Verification Failed. " + e.getMessage()
					+ ". For more details refer , https://help.vendor.example/mssql-aoag$error-code";
			if (errorCode.contains("AG1008")) {
				JOptionPane.showMessageDialog(null, err, "Warning", JOptionPane.WARNING_MESSAGE);
			} else {
				validation = false;
			}
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, err, false, true, e, false);
		}
		try {
			// In FIPS mode, PostgreSQL passwords shorter than 16 characters are rejected; a
			// password of exactly 16 characters passes this check.
			if (validation && FIPSUtil.isFIPSModeEnabled()) {
				if ("PostgreSQL Server".equals(stype)) {
					if (pwd.length() < 16) {
						err = "FIPS Error - Please Enter Password with more than 16 characters to be FIPS Compliant";
						validation = false;
					}
				}
			}
		} catch (Exception e) {
			err = "FIPS Error - Unknown Error Occurred while checking FIPS Compliance";
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, err, false, true, e, false);
			validation = false;
		}
		if (validation) {
			try {
				ChangeDBServer cdb = new ChangeDBServer();
				String success = stype + " configured.";
				// For SQL Server the database is created first, and a SQLException is logged
				// before returning. The configuration, master key and AOAG parameter are then
				// written only if the message contains neither failure marker; the AOAG parameter
				// goes through initialize, set and writeToFile in that order.
				if ("SQL Server".equals(stype)) {
					String message;
					try {
						message = ChangeDBServer.createDB("mssql", sname, sport, uname, pwd, db, masKey, isWindowsAuth);
					} catch (SQLException e) {
						STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "", true, true, e, false);
						return;
					}
					if (message.indexOf("Database server not configured") < 0 && message.indexOf("Microsoft SQL Server versions prior to 2016") < 0) {
						cdb.updateDBConfigFile("mssql", sname, sport, uname, pwd, db, isWindowsAuth);
						cdb.saveMasterKeyPassword(masKey);
						UpdateDatabaseParams.getInstance().initialize();
						UpdateDatabaseParams.getInstance().setDatabaseParam("AOAG", Boolean.toString(isAOAG), "mssql");
						UpdateDatabaseParams.getInstance().writeToFile();
						JOptionPane.showMessageDialog(null, message);
						JOptionPane.showMessageDialog(null, success);
						System.exit(0);
					} else {
						JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
					}
				}

				// For PostgreSQL the configuration file is written before createDB, so it is
				// already updated even when the returned message reports the server as not
				// configured.
				if ("PostgreSQL Server".equals(stype)) {
					cdb.updateDBConfigFile("postgres", sname, sport, uname, pwd, db, false);
					String message = ChangeDBServer.createDB("postgres", sname, sport, uname, pwd, db);
					if (message.indexOf("Database server not configured") >= 0) {
						JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, message);
						JOptionPane.showMessageDialog(null, success);
						System.exit(0);
					}
				}
			} catch (Exception ex) {
				STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while updating DB details", false, true, ex, true);
			}
		} else {
			JOptionPane.showMessageDialog(null, err, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This function check whether the given details are correct
	 */
	private void doCheckDBOperation() {
		// Maps the display type to "mssql" or "postgres", because the local serverType hides the
		// combo field inside this method. isDBServerRunning returns "yes" or a message that is
		// shown as is; if it throws, running stays "no" and that word is shown.
		String stype = serverType.getSelectedItem().toString();
		String sname = serverAddress.getText();
		String sport = port.getText();
		String db = database.getText();
		String uname = userName.getText();
		String pwd = password.getText();
		String serverType = "postgres";
		boolean isWindowAuth = windowsAuth.isSelected();
		if ("SQL Server".equals(stype)) {
			serverType = "mssql";
		}
		String running = "no";
		try {
			running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, db, uname, pwd, isWindowAuth);
		} catch (Exception e) {
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while checking the DB server status", false, true, e, false);
		}
		if ("yes".equals(running)) {
			JOptionPane.showMessageDialog(null, "Connection Established.");
		} else {
			JOptionPane.showMessageDialog(null, running);
		}
	}

	/**
	 * This function gets the list of named instances (serverName;instance;port) from the hostname using SQL browser
	 * 
	 * @param hostName the server name
	 * @return Object[]
	 */
	private Object[] getNamedInstance(String hostName) {
		// Sends a one-byte request to UDP port 1434 of the host and waits up to 6000 ms for one
		// reply of at most 2048 bytes. Each failure is logged with its own message, and parsing
		// then goes on over whatever the buffer holds.
		byte[] bytBuffer = new byte[2048];

		try (DatagramSocket ds = new DatagramSocket()) {
			ds.setSoTimeout(6000);
			InetAddress iadd = InetAddress.getByName(hostName);
			ds.connect(iadd, 1434);
			byte[] msg = new byte[] { 0x02 };
			DatagramPacket dp = new DatagramPacket(msg, msg.length);
			ds.send(dp);
			DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);
			ds.receive(dpr);
		} catch (PortUnreachableException ure) {
			String msg = "Unable to fetch the SQL server instances\n\nRoot Causes:\n";
			msg = msg + "1) SQL server is not installed in " + hostName + "\n";
			msg = msg + "2) There is a firewall blocking port 1434 on the server\n";
			msg = msg + "3) Please start the 'SQL Server Browser' from the Services\n";
			STANDALONELOGGER.recordAndDisplayMessage(WARNING, msg, true, true, ure, false);
		} catch (UnknownHostException uhe) {
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Unknown host : " + hostName, true, true, uhe, false);
		} catch (Exception e) {
			STANDALONELOGGER.recordAndDisplayMessage(SEVERE, "Exception while getting named instance", false, true, e, false);
		}
		// The reply is split on ";;" into one record per instance, and each record is read as
		// alternating key;value items. ServerName, InstanceName and tcp values are joined with
		// ";". For example, "ServerName;DB1;InstanceName;SQLEXPRESS;Version;15.0;tcp;1433" becomes
		// "DB1;SQLEXPRESS;1433".
		String instances = new String(bytBuffer);
		STANDALONELOGGER.recordAndDisplayinfo("Instances : " + instances, false);
		String instance[] = instances.split(";;");
		int len = instance.length;
		Vector v = new Vector();
		for (int i = 0; i < len; i++) {
			STANDALONELOGGER.recordAndDisplayinfo("Instance " + i + " : " + instance[i], false);
			if (!instance[i].trim().equals("")) {
				String[] temp = instance[i].split(";");
				int l = temp.length;
				String val = "";
				for (int j = 0; j < l; j += 2) {
					// Keys are matched by containment rather than equality, so a key carrying
					// extra characters around it still matches.
					if (temp[j].indexOf("ServerName") >= 0) {
						val += temp[j + 1].trim();
					} else if (temp[j].indexOf("InstanceName") >= 0) {
						val += ";" + temp[j + 1].trim();
					} else if (temp[j].indexOf("tcp") >= 0) {
						val += ";" + temp[j + 1].trim();
					}
				}
				v.add(val);
			}
		}
		return v.toArray();
	}

	/**
	 * This main method the entry point of the application
	 * 
	 * @param args
	 */
	public static void main(String args[]) {
		// Building the frame loads the stored details and may end the process if they cannot be
		// read. The window is then placed at (300, 200), sized 400 by 550 and shown.
		ChangeDBServerGUI obj = new ChangeDBServerGUI();
		obj.setLocation(300, 200);
		obj.setSize(400, 550);
		obj.setVisible(true);
	}

}
