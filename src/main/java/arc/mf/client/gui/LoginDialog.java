/*
 * Shows a modal Swing dialog that collects the server connection, login credentials, proxy and
 * logging settings, and records whether Login or Cancel ended it. A caller builds the dialog, can
 * call loadSettings to restore the stored server history, then calls setVisible(true), which
 * blocks until setAction disposes the dialog. The caller then reads action() and builds
 * ConnectionDetails, AuthenticationDetails and ProxyDetails from the fields, and may call
 * saveSettings to persist them under the "login" element of the local properties. Picking a server
 * from the history restores its transport, port and flags. Leaving the domain field starts a
 * background provider lookup whose result is applied on the event thread and adds or removes a
 * provider row.
 */
package arc.mf.client.gui;

import arc.dtype.BooleanType;
import arc.exception.FailureInfo;
import arc.mf.client.AuthenticationDetails;
import arc.mf.client.ConnectionDetails;
import arc.mf.client.ConnectionSpec;
import arc.mf.client.ProxyDetails;
import arc.mf.client.TransportType;
import arc.mf.client.gui.util.PopupManager;
import arc.mf.client.gui.util.SpringUtilities;
import arc.network.NetworkUtil;
import arc.utils.ExceptionReporter;
import arc.utils.ListUtil;
import arc.utils.StringUtil;
import arc.utils.Transformer;
import arc.xml.XmlDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class LoginDialog extends JDialog {
	/**
	 * Layout mode passed to the constructor: only TYPE_DOMAIN_USER puts the domain row on the
	 * panel; with any other value the domain field exists but is not shown.
	 */
	public static final int TYPE_DOMAIN_USER = 1;
	public static final int TYPE_USER = 2;
	
	/**
	 * Values for action(). The field starts at zero, so before a button is pressed or the window
	 * is closed it matches neither constant and cancelled() is false.
	 */
	public static final int ACTION_LOGIN = 1;
	public static final int ACTION_CANCEL = 2;
	
	/**
	 * These strings are the transport combo items and also the values matched by transportType,
	 * configureTrustElements and the default-port listener, so they must stay in step.
	 */
	public static final String TRANSPORT_HTTP = "HTTP";
	public static final String TRANSPORT_HTTPS = "HTTPS";
	public static final String TRANSPORT_TCPIP = "TCP/IP";
    public static final String PROPERTY_SERVER = "login.host";
    public static final String PROPERTY_TRANSPORT = "login.transport";
    public static final String PROPERTY_PORT = "login.port";
    public static final String PROPERTY_COMPRESS = "login.compress";
	
	/**
	 * Dialog registered through setDefaultDialog. setupProviderList packs this registered dialog
	 * after it changes rows, so one must be set before a provider lookup completes.
	 */
	private static LoginDialog _default = null;
	
    private int _type;
    private int _action; // The action that was fired.
    private JButton _loginButton;
	private String _app;
	private JComboBox _server;
	private JComboBox _transport;
	private JFormattedTextField _port;
	
	private JLabel _providerLabel;
	private JLabel _userLabel;
	private JLabel _passwordLabel;
	private JTextField _domain;

	/**
	 * Most recent background provider lookup, kept so a newer lookup can abort it before its
	 * result reaches the panel.
	 */
	private LookupDomainProviders _ldp;
	private JComboBox _providers;
	private JTextField _user;
	private JPasswordField _password;
	private JPanel _credPanel;
	/**
	 * Number of label/field rows in _credPanel. makeCompactGrid is rerun with it whenever the
	 * provider row is added or removed, so it must always equal the component count divided by
	 * two.
	 */
	private int _credPanelRows;
	private JCheckBox _compressXML;
	private JCheckBox _useProxyServer;
	private JCheckBox _alwaysTrustServer;
	private JLabel _alwaysTrustServerLabel;
	private JTextField _proxyServer;
	private JFormattedTextField _proxyServerPort;
	private JTextField _proxyUser;
	private JPasswordField _proxyPassword;
	private JCheckBox _rememberProxyPassword;
	
	private JTextField _loggingDirectory;				// User set Logging Directory
	private JCheckBox _loggingEnabled;					// Is logging enabled
	
	private JLabel _error;
	private JLabel _capsLock;
	private JLabel _secureStatus;
	/**
	 * ServerEntry history. saveSettings moves the current server to the front, and the server
	 * combo items are rebuilt from it in the same order.
	 */
	private List _history;
    private JFrame _owner;
    /**
     * Owner cursor saved before the wait cursor is set, put back once setVisible returns.
     */
    private Cursor _cursor;
    
    private SimpleDateFormat _sdf = new SimpleDateFormat("yyyy-MM-dd");
    
	/**
	 * The three labels must exist before createContent, which adds them to the credentials panel.
	 * addCapsLockListener runs last because _password is created inside createContent.
	 */
	public LoginDialog(int type, JFrame owner, String title, Icon splashIcon, String info) {
		super(owner, true); // always modal
		setTitle(title);
		setResizable(false);
		_providerLabel = new JLabel("Provider");
		_userLabel = new JLabel("User");
		_passwordLabel = new JLabel("Password");
		_type = type;
		try {
			// A failure while building the content is only reported, and construction carries on.
			getContentPane().add(createContent(_type, splashIcon, info));
		} catch (Throwable t) {
			ExceptionReporter.unhandledException(t);
		}

		// Closing the window cancels the dialog
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});
		// On each activation, setLocalFocus picks the credential field that gets focus, based on
		// what is already filled in.
		this.addWindowListener(new WindowAdapter() {

			public void windowActivated(WindowEvent e) {
				LoginDialog.this.setLocalFocus();
			}
		});
		
		
		pack();
		_owner = owner;
		// Show a wait cursor on the owner until the dialog is shown
		if (owner != null) {
			_cursor = owner.getCursor();
			owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		
		// The history starts empty. loadSettings fills it, and saveSettings adds to it.
		_history = new LinkedList();
		addCapsLockListener();
	}
	
	/**
	 * Keeps the caps-lock warning current while the password field is in use. The state is checked
	 * on focus and on every key event, and the warning is cleared when focus leaves, so it only
	 * shows for the password field.
	 */
	private void addCapsLockListener() {
		_password.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				setCapsLock(isCapsLockOn());
			}
			
			public void focusLost(FocusEvent e) {
				setCapsLock(false);
			}
		});
		
		_password.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void keyReleased(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}

			@Override
			public void keyTyped(KeyEvent ke) {
				setCapsLock(isCapsLockOn());
			}				
		});
	}
	
	private boolean isCapsLockOn() {
		try {
			// getLockingKeyState throws UnsupportedOperationException on platforms that cannot
			// report the key state. Any such failure is treated as caps lock being off.
			return Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
		} catch (Throwable t) {
			// ignore
		}
		return false;
	}
	
	public static void setDefaultDialog(LoginDialog ld) {
		_default = ld;
	}
	
	public static LoginDialog defaultDialog() {
		return _default;
	}
	
	public int action() {
		return _action;
	}
	
	public boolean cancelled() {
		return (action() == ACTION_CANCEL);
	}
	
    /**
     * Needs a numeric port and one of the three known transport strings. port() throws
     * NumberFormatException on other text, and transportType throws for an unknown transport.
     * Compression and proxy settings are not part of this result.
     */
    public ConnectionDetails connectionDetails() {
        
        return new ConnectionSpec()
                   .setHostName(server())
                   .setPort(port())
                   .setTransportType(transportType(transport()))
                   .setAllowUntrustedServer(allowUntrustedServer())
                   .build();
    }
    
    public ProxyDetails proxyDetails() {
    	// Null unless useProxyServer finds the box ticked and both a proxy host and a proxy port
    	// filled in.
    	return useProxyServer() ? new ProxyDetails(proxyServer(), proxyPort(), proxyUser(), proxyPassword()) : null;
    }
    
    /**
     * When a provider is selected and the typed user has no colon, the user is prefixed with the
     * provider and a colon. Example: a provider with route "r1" and shortname "ad" gives "r1:ad",
     * so "alice" becomes "r1:ad:alice". A provider with no shortname and id "7" gives "[7]:alice".
     * The user "x:alice" is left unchanged.
     */
    public AuthenticationDetails authenticationDetails() {
    	String user = user();
    	String provider = provider();
    	if (!StringUtil.isEmptyOrNull(provider) && !user.contains(":")) {
    		user = provider.concat(":"+user);
    	}
    	return new AuthenticationDetails(_app, domain(), user, password());
    }
    
	/**
	 * The server combo is editable, so the selected item is either typed text or a history name.
	 * It is null only when nothing is selected.
	 */
	public String server() {
		Object selected = _server.getSelectedItem();
		if (selected == null) {
			return null;
		}
		return selected.toString();
	}

	/**
	 * Returns the transport as a String. Use transportType(String) to create a TransportType.
	 */
	public String transport() {
		return (String) _transport.getSelectedItem();
	}
	
	
	/**
	 * Integer.parseInt throws NumberFormatException when the port text is empty or is not an
	 * integer.
	 */
	public int port() {
		return Integer.parseInt(_port.getText());
	}
	
	public String application() {
		return _app;
	}
	
	public void setApplication(String app) {
		_app = app;
	}
	
	public String domain() {
		return _domain.getText();
	}
	
	public void setDomain(String domain) {
		_domain.setText(domain);
	}
	
	public void disableDomain() {
		_domain.setEnabled(false);
	}
	
	/**
	 * Only hides the field. Its text still feeds domain(), and setAction still refuses a login
	 * while it is empty.
	 */
	public void removeDomain() {
        _domain.setVisible(false);
	}
	
	public String user() {
		return _user.getText();
	}
	
	/**
	 * Gives the selected provider's shortname when it has one, otherwise its id in square
	 * brackets. It gives null when nothing is selected, and the combo stays empty until a lookup
	 * finds providers.
	 */
	public String provider() {
		ProviderEntry pe = (ProviderEntry)_providers.getSelectedItem();
		if (pe != null) {
			if(StringUtil.hasValue(pe.shortname())) {
				return pe.shortname();
			}
			return '[' + pe.id() + ']';
		}
		return null;
	}
	
	/**
	 * Copies the password characters into a new String. An empty field gives an empty string, not
	 * null.
	 */
	public String password() {
		return new String(_password.getPassword());
	}
	
	public boolean compressXML() {
	    return _compressXML.isSelected();
	}
	
	/**
	 * A proxy is used only when all three conditions hold: the box is ticked, the host is not
	 * blank and the port is not blank. A ticked box with an empty port therefore means no proxy.
	 */
	public boolean useProxyServer() {
		if (!_useProxyServer.isSelected()) {
			return false;
		} else if (proxyServer() == null) {
			return false;
		} else if (proxyPort() == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	public boolean allowUntrustedServer() {
	    return _alwaysTrustServer.isSelected();
	}
	
	public String proxyServer() {
		String ps = _proxyServer.getText().trim();
		if (ps.length() == 0) {
			return null;
		} else {
			return ps;
		}
	}
	
	/**
	 * Blank text gives -1, the value that useProxyServer and saveSettings test for. Any other text
	 * goes to Integer.parseInt, which throws on non-numeric input.
	 */
	public int proxyPort() {
		String pp = _proxyServerPort.getText().trim();
		if (pp.length() == 0) {
			return -1;
		} else {
			return Integer.parseInt(pp);
		}
	}
	
	public String proxyUser() {
		String pu = _proxyUser.getText().trim();
		if (pu.length() == 0) {
			return null;
		} else {
			return pu;
		}
	}
	
	public String proxyPassword() {
		return new String(_proxyPassword.getPassword());
	}
	
	public boolean rememberProxyPassword() {
		return _rememberProxyPassword.isSelected();
	}
	
	public void setLoggingEnabled(boolean state) {
		_loggingEnabled.setSelected(state);
	}
	
	public boolean loggingEnabled() {
	    return _loggingEnabled.isSelected();
	}
	
	/**
	 * A null directory leaves the text as it was. Setting the text fires the document listener.
	 * That listener ticks and enables the logging checkbox when the path is an existing directory,
	 * and unticks and disables it otherwise.
	 */
	public void setLoggingDir(File dir) {
		if (dir != null){    		
			_loggingDirectory.setText(dir.getAbsolutePath());
		}
	}
    
	/**
	 * Blank text maps to null, meaning no logging directory.
	 */
	public File loggingDir() {
    	if(_loggingDirectory.getText() == null || _loggingDirectory.getText().length() == 0){
    		return null;
    	} else {
    		return new File(_loggingDirectory.getText());
    	}    	
	}
	
	/**
	 * The dialog is modal, so super.setVisible(true) blocks until setAction disposes it. The steps
	 * before that call run while opening: placing the dialog, making Login the Enter-key default,
	 * and emptying the password so an earlier one is not shown again. The steps after it run only
	 * once the dialog has closed: they clear the error label and restore the owner's saved cursor.
	 */
	public void setVisible(boolean show) {
		PopupManager.placeOver(_owner, this, 4);
		getRootPane().setDefaultButton(_loginButton);
		_password.setText("");
		super.setVisible(show);
		_error.setText("");
		_error.setToolTipText("");
		if (_owner != null) {
			_owner.setCursor(_cursor);
		}
	}
	
	/**
	 * The directory is set first because setting it fires the document listener, which ticks the
	 * checkbox for any existing directory. The next call then replaces that tick with the stored
	 * enabled flag.
	 */
	public void setLoggingState() throws Throwable {		
		// initialise the log directory, defaulting to the one set in LoggingSetting object.
		setLoggingDir(LoggingSettings.directory());
		// Initialise whether logging is enabled or not. Note: doesn't take into account the Log Directory
		setLoggingEnabled(LoggingSettings.enabled());
	}
	
	/**
	 * Focus goes to the password when domain and user are both filled. Otherwise, in domain mode,
	 * it goes to the domain when the error label text is null or the domain is empty, and to the
	 * user if not. In any other mode it goes to the user. Example: after a refused login with the
	 * domain filled and the user empty, focus lands on the user field.
	 */
	private void setLocalFocus() {
        String d = domain();
        String u = user();

        if (d.length() > 0 && u.length() > 0) {
            _password.requestFocusInWindow();
        } else if (_type == TYPE_DOMAIN_USER) {
            if (_error.getText() == null) {
                _domain.requestFocusInWindow();
            } else if (_domain.getText().length() == 0) {
                _domain.requestFocusInWindow();
            } else {
                _user.requestFocusInWindow();
            }
        } else {
            _user.requestFocusInWindow();
        }
	}
	
	public void dispose() {
		super.dispose();
	}
	
	public void setCapsLock(boolean cl) {
		if (cl) {
			_capsLock.setText("CAPS LOCK ON");
		} else {
			_capsLock.setText("");
		}
	}
	
	/**
	 * Shows the summary in the error label and the full description as its tooltip. A description
	 * over 30 characters is wrapped in an HTML paragraph 400 pixels wide, with newlines turned
	 * into <br/>, so long text wraps. A 20-character description is used as it is. A null
	 * description leaves the tooltip unchanged.
	 */
	public void displayFailure(FailureInfo info) {
		_error.setText(info.summary());
		String desc = info.fullDescription();
		if ( desc != null ) {
			String tt;
			if ( desc.length() > 30 ) {
				tt = "<html><p style=\"width: 400px\">"
						+ desc.replaceAll("\n", "<br/>") + "</p></html>";
			} else
				tt = desc;
			_error.setToolTipText(tt);
		}
	}
	
	/**
	 * Wraps plain text in a FailureInfo so it is shown the same way as a failure.
	 */
	public void displayError(String error) {
		FailureInfo fi = new FailureInfo(error);
		displayFailure(fi);
	}
	
	/**
	 * With no local properties or no "login" element, one default entry is added and the method
	 * returns without reading proxy or logging values. Otherwise the history and the combo are
	 * rebuilt from each stored "server" child, in stored order. The first entry's settings fill
	 * the transport, port and checkbox fields.
	 */
	public void loadSettings() throws Throwable {
		XmlDoc.Element xe = LocalProperties.properties();
		if (xe != null) {
			xe = LocalProperties.properties().element("login");
		}
		if (xe == null) {
			// Default history
			ServerEntry entry = createDefaultServerEntry();
			// The entry goes into _history before it goes into the combo. Adding the first item to
			// an empty combo selects it, and the server listener then looks that name up in the
			// history.
			_history.add(entry);
			_server.addItem(entry.server);
			return;
		} else {
			// loop over servers..
			_history.clear();
			_server.removeAllItems();
			Collection servers = xe.elements("server");
			if (servers != null) {
				boolean first = true;
				Iterator it = servers.iterator();
				while (it.hasNext()) {
					XmlDoc.Element se = (XmlDoc.Element)(it.next());
					ServerEntry entry = readServerEntry(se);					
					_history.add(entry);
					_server.addItem(entry.server);
					if (first) {
						first = false;
						// The transport is selected before the port is set because its listener
						// overwrites the port with the transport's default; the stored port then
						// replaces it. The trust elements are configured last for the same reason,
						// so the stored trust flag wins.
						_transport.setSelectedItem(entry.transport);
						_port.setText(entry.port);
						_compressXML.setSelected(entry.compress);
						_useProxyServer.setSelected(entry.useProxyServer);
						configureTrustElements(entry.transport, entry.alwaysTrustServer);						
					}
				}

				// Incase we failed to read a server
				if (first) {
					ServerEntry entry = createDefaultServerEntry();						
					_history.add(entry);
					
					_server.addItem(entry.server);
				}
				// Selects the first stored entry, which is the most recently used server.
				_server.setSelectedIndex(0);
			}
		}
		
		// Also read in the Proxy server settings
		String proxyServer = xe.value("proxy/server");
		if (proxyServer != null) {
			_proxyServer.setText(proxyServer);
		}
		String proxyPort = xe.value("proxy/port");
		if (proxyPort != null) {
			_proxyServerPort.setText(proxyPort);
		}
		String proxyUser = xe.value("proxy/user");
		if (proxyUser != null) {
			_proxyUser.setText(proxyUser);
		}

		String proxyPassword = xe.value("proxy/password");
		if (proxyPassword != null) {
			// A stored password exists only if Remember Password was ticked when it was saved, so
			// the checkbox is ticked to match.
			_proxyPassword.setText(proxyPassword);
			_rememberProxyPassword.setSelected(true);
		}
		
		// Also read in the Logging options
		
		if(LoggingSettings.directory() != null) {			
			// The enabled flag is set after the directory text so that it replaces the choice the
			// document listener made.
			_loggingDirectory.setText(LoggingSettings.directory().getAbsolutePath());
			_loggingEnabled.setSelected(LoggingSettings.enabled());
		}
		
	}
	
	/*
	 * Save the server settings to the local properties
	 */
	public void saveSettings() throws Throwable {
		// With no local properties, nothing is written, and that includes the logging settings.
		XmlDoc.Element xe = LocalProperties.properties();
		if (xe == null) {
			// Can't store settings
			return;
		}
		xe = xe.element("login");
		if (xe == null) {
			xe = new XmlDoc.Element("login");
			LocalProperties.properties().add(xe);
		}
		// The login element is rebuilt on each save, so entries dropped from the history or past
		// the limit do not remain in it.
		xe.clear(); // clear the current history.
		String current = (String)_server.getSelectedItem();
		if (current.length() == 0) {
			// An empty server name is stored as this machine's host name.
			current = InetAddress.getLocalHost().getHostName();
		} 
				
		// Create current entry and add to top 
		ServerEntry entry = new ServerEntry(current, 
				            _transport.getSelectedItem().toString(), 
							_port.getText(), 
							_compressXML.isSelected(), 
							_useProxyServer.isSelected(),
							_alwaysTrustServer.isSelected());
		// ServerEntry equality is by server name only. This removes the older entry for the same
		// host, whatever its transport or port, before the new entry goes to the front. Example:
		// saving b with history [a, b, c] gives [b, a, c].
		_history.remove(entry);
		_history.add(0, entry);
		
		// Rebuild the combobox
		_server.removeAllItems();
		// Re-adding to the emptied combo selects the first item, the current server, so the server
		// listener restores the settings just recorded.
		Iterator it = _history.iterator();
		while (it.hasNext()) {
			entry = (ServerEntry)(it.next());
			_server.addItem(entry.server);
		}
		
		// Limit to 20
		
		int count = 0;
		// Only the first 20 entries are written. The in-memory history is not trimmed, so it can
		// hold more than that until the next load.
		int maxCount = 20;
		for (int i = 0; i < _history.size(); i++) {
			entry = (ServerEntry)(_history.get(i));		
			writeServerEntry(entry, xe);
			count++;
			if (count == maxCount) {
				break;
			}
		}
		// The proxy element is always added, even when it has no children. Each part is written
		// only when it is set, and the password only when Remember Password is ticked.
		XmlDoc.Element pe = new XmlDoc.Element("proxy");
		if (proxyServer() != null) {
			pe.add(new XmlDoc.Element("server", proxyServer()));
		}
		if (proxyPort() != -1) {
			pe.add(new XmlDoc.Element("port", String.valueOf(proxyPort())));
		}
		if (proxyUser() != null) {
			pe.add(new XmlDoc.Element("user", proxyUser()));
		}
		if (rememberProxyPassword()) {
			if (proxyPassword() != null) {
				pe.add(new XmlDoc.Element("password", proxyPassword()));
			}
		}
		xe.add(pe);
		
		// Now write out and save changes
		
		LocalProperties.save();
		
		// Save the logging settings
		
		LoggingSettings.setDirectory(loggingDir(), loggingEnabled());
	}
	
	/**
	 * Only the HTTPS transport enables the Allow Untrusted checkbox and keeps the given flag; with
	 * the flag set, the status warns of an untrusted server, and otherwise it is blank. Any other
	 * transport disables and unticks the checkbox and shows NOT ENCRYPTED. A change to the
	 * checkbox here fires its item listener, which calls this method again with the current
	 * transport and checkbox state.
	 */
	private void configureTrustElements(String transport, boolean alwaysTrustServer) {
	    boolean enabled, selected;
	    String status, tip;
	    if ("HTTPS".equals(transport)) {
	        enabled = true;
	        selected = alwaysTrustServer;
	        if (alwaysTrustServer) {
	            status = "ALLOWING UNTRUSTED SERVER";
	            tip = "<html>Someone could impersonate the server and steal your sensitive information.<br/>"
	                    + "Deselect <i>Allow Untrusted</i> and install the certificate from the server to secure this connection.</html>";
	        } else {
	            status = "";
	            tip = "";
	        }
	    } else {
	        enabled = false;
	        selected = false;
	        status = "NOT ENCRYPTED";
	        tip = "<html>Someone could steal your sensitive information.<br/>"
	                + "Select HTTPS transport to secure this connection.</html>";
	    }
	    _alwaysTrustServerLabel.setEnabled(enabled);
	    _alwaysTrustServer.setEnabled(enabled);
	    _alwaysTrustServer.setSelected(selected);
	    _secureStatus.setText(status);
	    _secureStatus.setToolTipText(tip);
	}
	
    /**
     * Maps the three transport strings to TransportType. Any other value, null included, throws
     * RuntimeException.
     */
    private TransportType transportType(String type) {
        
        if ("HTTP".equals(type)) {
            return TransportType.HTTP;
        }
        if ("HTTPS".equals(type)) {
            return TransportType.HTTPS;
        }
        if ("TCP/IP".equals(type)) {
            return TransportType.TCPIP;
        }
        throw new RuntimeException("Unknown TransportType for " + type);
    }
	
	// Create the server entry to add to the server history
	private ServerEntry createDefaultServerEntry() throws Throwable {
		// Default entry used when nothing is stored: the loopback address's canonical host name,
		// HTTP on port 80, and every option off.
		return new ServerEntry(NetworkUtil.loopbackAddress().getCanonicalHostName(), "HTTP", "80", false, false, false);
	}
	
	/**
	 * Missing flags default to false. A missing address, transport or port comes back as null in
	 * the entry.
	 */
	private ServerEntry readServerEntry(XmlDoc.Element element) throws Throwable {
		String address = element.value("address");
		String transport = element.value("transport");
		String port = element.value("port");
		boolean compress = element.booleanValue("compress", false);
		boolean useProxyServer = element.booleanValue("useProxyServer", false);
		boolean alwaysTrustServer = element.booleanValue("alwaysTrustServer", false);
		return new ServerEntry(address, transport, port, compress, useProxyServer, alwaysTrustServer);
	}
	
	/**
	 * Writes one server element whose child names are the ones readServerEntry reads. Booleans are
	 * converted through BooleanType.
	 */
	private void writeServerEntry(ServerEntry entry, XmlDoc.Element xe) {
		XmlDoc.Element se = new XmlDoc.Element("server");
		se.add(new XmlDoc.Element("address", entry.server));
		se.add(new XmlDoc.Element("transport", entry.transport));
		se.add(new XmlDoc.Element("port", entry.port));
		se.add(new XmlDoc.Element("compress", BooleanType.toString(entry.compress)));
		se.add(new XmlDoc.Element("useProxyServer", BooleanType.toString(entry.useProxyServer)));
		se.add(new XmlDoc.Element("alwaysTrustServer", BooleanType.toString(entry.alwaysTrustServer)));
		xe.add(se);
	}
	
	// One server entry in the history
	private static class ServerEntry {
		public final String server;
		public final String transport;
		public final String port;
		public final boolean compress;
		public final boolean useProxyServer;
		public final boolean alwaysTrustServer;
		public ServerEntry(String server, String transport, String port, boolean compress, boolean useProxyServer, boolean alwaysTrustServer) {
			this.server = server;
			this.transport = transport;
			this.port = port;
			this.compress = compress;
			this.useProxyServer = useProxyServer;
			this.alwaysTrustServer = alwaysTrustServer;
		}
		
		/**
		 * The server name is the entry's only identity: toString returns it for the combo, and
		 * equals compares it.
		 */
		public String toString() {
			return server;
		}
		
		/**
		 * Also accepts a plain String, so serverEntry can match a combo name directly against the
		 * history. Any other argument is cast to ServerEntry.
		 */
		public boolean equals(Object o) {
			if (o instanceof String) {
				String os = (String)o;
				return server.equals(os);
			} else {
				ServerEntry se = (ServerEntry)o;
				return se.server.equals(server);		
			}
		}
	}
	
	/**
	 * Holds one identity provider from a lookup result. The label falls back to the id, and the
	 * description falls back to the label. The shortname gets the route and a colon in front only
	 * when both are present. For example, route "r1" with shortname "ad" gives "r1:ad", while a
	 * shortname with no route stays "ad".
	 */
	private static class ProviderEntry {

		public final String _id;
		public final String _label;
		public final String _description;
		public final String _shortname;

		public ProviderEntry(final XmlDoc.Element e) throws Throwable {
			_id = e.stringValue("@id");
			_label = e.stringValue("label", _id);
			_description = e.stringValue("description", _label);
			String shortName = e.value("shortname");
			String route = e.value("@route");
			if (route != null && shortName != null) {
				shortName = route + ':' + shortName;
			}
			_shortname = shortName;
		}

		public String toString() {
			return _label;
		}

		public String id() {
			return _id;
		}

		public String shortname() {
			return _shortname;
		}

		public String description() {
			return _description;
		}

		/**
		 * Matches by id. A String is compared with the id, null matches only an entry whose id is
		 * null, and any other argument is cast to ProviderEntry.
		 */
		public boolean equals(Object o) {
			if (o == null) {
				if (_id == null) {
					return true;
				}
				return false;
			}
			if (o instanceof String) {
				String os = (String) o;
				return _id.equals(os);
			} else {
				ProviderEntry se = (ProviderEntry) o;
				return se._id.equals(_id);
			}
		}
	}
	
	/**
	 * Shows each provider by its label. When a popup row is highlighted, the list tooltip becomes
	 * that provider's shortname, or its id if it has none. Index -1 is the closed combo's own
	 * display, which leaves the tooltip alone.
	 */
	private class ProvidersComboBoxRenderer extends BasicComboBoxRenderer {
		private static final long serialVersionUID = -5769207250340734368L;

		public Component getListCellRendererComponent( final JList list,
                                                   final Object value,
                                                   final int index,
                                                   final boolean isSelected,
                                                   final boolean cellHasFocus )
    {
        if ( isSelected )
        {
            setBackground( list.getSelectionBackground() );
            setForeground( list.getSelectionForeground() );
            if ( -1 < index && value instanceof ProviderEntry )
            {
            	ProviderEntry e = (ProviderEntry)value;
            	list.setToolTipText( StringUtil.hasValue( e.shortname() ) ? e.shortname() : e.id() );
            }
        }
        else
        {
            setBackground( list.getBackground() );
            setForeground( list.getForeground() );
        }
        setText( ( value == null ) ? "" : value.toString() );
        return this;
    }
  }
  
	
	/**
	 * Searches the history in order by server name, using ServerEntry.equals(String). Returns null
	 * for a name that was typed and never saved.
	 */
	private ServerEntry serverEntry(String name) {
		Iterator it = _history.iterator();
		while (it.hasNext()) {
			ServerEntry se = (ServerEntry)(it.next());
			if (se.equals(name)) {
				return se;
			}
		}
		return null;
	}
	
	private JComponent createContent(int type, Icon icon, String info) {
		JPanel p = new JPanel(new BorderLayout());
		JPanel pp = new JPanel(new BorderLayout());
		pp.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		pp.add(createInfoAndFields(type, icon, info), BorderLayout.CENTER);		
		p.add(pp, BorderLayout.CENTER);
		p.add(createButtons(), BorderLayout.SOUTH);
		return p;
	}
	
	private JComponent createInformation(Icon icon, String info) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		if (icon != null) {            
			JPanel sp = new JPanel(new BorderLayout());
			sp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
			sp.add(new JLabel(icon), BorderLayout.NORTH);
			p.add(sp, BorderLayout.WEST);
		}
		p.add(new JLabel(info), BorderLayout.CENTER);
		return p;
	}
	
	private JComponent createInfoAndFields(int type, Icon icon, String info) {		
		// makeCompactGrid places children in the order they were added. The three components added
		// here must therefore match the 3-row, 1-column grid, and the same holds for every other
		// grid panel.
		JPanel p = new JPanel(new SpringLayout());

		p.add(createInformation(icon, info));
		
		// Add each of the three configuration types
		JTabbedPane tp = new JTabbedPane();
		tp.addTab("Login", createLoginFields(type));
		tp.addTab("Proxy", createProxyFields());
		tp.addTab("Logging", createLoggingFields());
		
		p.add(tp);
		
		p.add(createErrorInfo());

		SpringUtilities.makeCompactGrid(p, 3, 1, 0, 0, 0, 2);		
		return p;
	}
	
	private JComponent createLoginFields(int type) {
		JPanel p = new JPanel(new SpringLayout());
		p.add(createServerFields());
		p.add(createCredFields(type));
		SpringUtilities.makeCompactGrid(p, 2, 1, 0, 0, 0, 2);
		return p;
	}
	
	private JComponent createServerFields() {
		// Six components go into this panel in row order: the Server label and combo, the
		// Transport label and transport/port row, and the Compress label and checkbox row. These
		// fill the 3-by-2 grid at the end.
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		
		p.add(new JLabel("Server"));
		_server = new JComboBox();
		_server.setPreferredSize(new Dimension(100, 20));
		
		_server.setEditable(true);
		_server.setToolTipText("The host name or IP address of the Mediaflux server");
		// Choosing a history server restores its transport, port, compression, proxy and trust
		// settings. A name with no history entry leaves the fields unchanged. The transport is set
		// before the port because the transport listener overwrites the port.
		_server.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					ServerEntry se = serverEntry(_server.getSelectedItem().toString());
					if (se != null) {
						_transport.setSelectedItem(se.transport);
						_port.setText(se.port);
						_compressXML.setSelected(se.compress);
						_useProxyServer.setSelected(se.useProxyServer);
						configureTrustElements(se.transport, se.alwaysTrustServer);
					}
				}
			}
		});
		
		p.add(_server);
		
		JPanel pp = new JPanel(new SpringLayout());

		p.add(new JLabel("Transport"));
		_transport = new JComboBox(new Object[]{TRANSPORT_HTTP, TRANSPORT_HTTPS, TRANSPORT_TCPIP});
		_transport.setToolTipText("Controls the network transport to use.");
		// Each transport change resets the port to that transport's default: 80 for HTTP, 443 for
		// HTTPS and 1967 for anything else, which here is TCP/IP. The trust elements are then
		// refreshed, which unticks Allow Untrusted for any transport other than HTTPS.
		_transport.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				if (ie.getStateChange() == ItemEvent.SELECTED) {
					String transport = _transport.getSelectedItem().toString();
					if (transport.equals(TRANSPORT_HTTP)) {
						_port.setText("80");
					} else if (transport.equals(TRANSPORT_HTTPS)) {
						_port.setText("443");
					} else {	
						_port.setText("1967");
					}
					configureTrustElements(transport, allowUntrustedServer());
				}
			}
		});
		pp.add(_transport);
		
		pp.add(new JLabel("Port"));
		// Allows at most six digits and no grouping separators, so a port such as 8080 stays
		// "8080" and Integer.parseInt can still read it in port().
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMaximumIntegerDigits(6);
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);
		_port = new JFormattedTextField(nf);
		_port.setColumns(4);
		_port.setToolTipText("Server port number");
		_port.setText("80");
		_port.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				_port.selectAll();
			}

			public void focusLost(FocusEvent e) {
				// ignore
			}
		});
		pp.add(_port);
		
		SpringUtilities.makeCompactGrid(pp, 1, 3, 0, 0, 8, 0);
		p.add(pp);

		p.add(new JLabel("Compress"));
		_compressXML = new JCheckBox();
		// Remove the hardwired spacing.
		_compressXML.setMargin(new Insets(0, -2, 0, 0));
		_compressXML.setHorizontalAlignment(SwingConstants.LEFT);
		_compressXML.setIconTextGap(16);
		_compressXML.setToolTipText("Use for low-bandwith connections - compresses XML data.");
		// This row holds five components: the Compress checkbox, the Proxy label and checkbox, and
		// the Allow Untrusted label and checkbox. They fill the 1-by-5 grid.
		pp = new JPanel(new SpringLayout());
		pp.add(_compressXML);
		
		pp.add(new JLabel("Proxy"));
		_useProxyServer = new JCheckBox();
		// Remove the hardwired spacing.
		_useProxyServer.setMargin(new Insets(0, -2, 0, 0));
		_useProxyServer.setHorizontalAlignment(SwingConstants.LEFT);
		_useProxyServer.setIconTextGap(16);
		_useProxyServer.setToolTipText("Use a proxy server for HTTP connections?");
		pp.add(_useProxyServer);
		
    _alwaysTrustServerLabel = new JLabel("Allow Untrusted");
    pp.add(_alwaysTrustServerLabel);
    _alwaysTrustServer = new JCheckBox();
    // Remove the hardwired spacing.
    _alwaysTrustServer.setMargin(new Insets(0, -2, 0, 0));
    _alwaysTrustServer.setHorizontalAlignment(SwingConstants.LEFT);
    _alwaysTrustServer.setIconTextGap(16);
    _alwaysTrustServer.setToolTipText("Allow connection to a server that is not trusted?");
    pp.add(_alwaysTrustServer);
    // Toggling the checkbox refreshes the status label, so the untrusted-server warning shows or
    // clears with the tick.
    _alwaysTrustServer.addItemListener(new ItemListener() {
        
        @Override
        public void itemStateChanged(ItemEvent ie) {
            
            configureTrustElements(transport(), allowUntrustedServer());
        }
    });

		
		SpringUtilities.makeCompactGrid(pp, 1, 5, 0, 0, 8, 0);
		p.add(pp);
		
		SpringUtilities.makeCompactGrid(p, 3, 2, 0, 0, 8, 2);		
		return p;
	}
	
	/**
	 * The panel starts at two rows, user and password, and domain mode adds a domain row first.
	 * The provider combo is created here but not added; setupProviderList inserts it once a lookup
	 * returns providers.
	 */
	private JComponent createCredFields(int type) {
		_credPanel = new JPanel(new SpringLayout());
		_credPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		_credPanelRows = 2;
		_domain = new JTextField(8);
		_domain.setToolTipText("The login domain");
		if (type == TYPE_DOMAIN_USER) {			
			_credPanel.add(new JLabel("Domain"));
			_domain.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					_domain.selectAll();
				}

				public void focusLost(FocusEvent e) {
					// Leaving the domain field starts the provider lookup for the typed domain.
					focusLeftDomain();
				}
			});
			_credPanel.add(_domain);
			_credPanelRows++;
		}

		_providers = new JComboBox();
		_providers.setEditable(false);
		_providers.setEnabled(true);
		_providers.setToolTipText("Identity providers list for the selected domain");
		_providers.setRenderer(new ProvidersComboBoxRenderer());
		
		_credPanel.add(_userLabel);
		_user = new JTextField(8);
		_user.setToolTipText("Your user identifier");
		_user.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				_user.selectAll();
			}

			public void focusLost(FocusEvent e) {
				// ignore
			}
		});
		_credPanel.add(_user);

		_credPanel.add(_passwordLabel);
		_password = new JPasswordField(8);
		_credPanel.add(_password);
		_password.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				_password.selectAll();
			}

			public void focusLost(FocusEvent e) {
				 // ignore
			}
		});
				
		SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);
		
		return _credPanel;
	}
	
	private JComponent createProxyFields() {
		JPanel p = new JPanel(new SpringLayout());
		
		p.add(createProxyServerFields());
		p.add(createProxyCredFields());
		
		SpringUtilities.makeCompactGrid(p, 2, 1, 0, 0, 0, 2);

		JPanel cp = new JPanel(new BorderLayout());
		cp.add(p, BorderLayout.NORTH);		
		return cp;
	}
	
	private JComponent createProxyServerFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		
		p.add(new JLabel("Proxy Server"));
		_proxyServer = new JTextField();
		_proxyServer.setEditable(true);
		_proxyServer.setToolTipText("The proxy server host name or IP address");
		p.add(_proxyServer);
		
		p.add(new JLabel("Proxy Server Port"));
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setMaximumIntegerDigits(6);
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);
		_proxyServerPort = new JFormattedTextField(nf);
		_proxyServerPort.setToolTipText("Server port number");
		_proxyServerPort.setColumns(4);
		// An empty proxy port means there is no port, which proxyPort reports as -1.
		_proxyServerPort.setText("");
		_proxyServerPort.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				_proxyServerPort.selectAll();
			}

			public void focusLost(FocusEvent e) {
				// ignore
			}
		});
		p.add(_proxyServerPort);

		SpringUtilities.makeCompactGrid(p, 2, 2, 0, 0, 8, 4);		
		return p;
	}

  // Looks up the identity providers of a domain in the background
  private static class LookupDomainProviders implements Runnable {

    private LoginDialog _ld;
    private String _domain;
    private boolean _aborted;

    public LookupDomainProviders(final LoginDialog ld, final String domain) {
      _ld = ld;
      _domain = domain;
    }

    /**
     * Both accessors are synchronized, so the abort flag can be set and read from any thread.
     */
    public synchronized boolean aborted() {
      return _aborted;
    }

    public synchronized void abort() {
      _aborted = true;
    }

    /**
     * Runs on its own thread. It fetches the providers for the domain, turns each provider element
     * into a ProviderEntry and passes the list to the event thread. A null result or any exception
     * leaves the provider list as focusLeftDomain cleared it.
     */
    public void run() {
      try {
        final XmlDoc.Element result = Session.providers(_domain);
        if (result != null) {
          final List<ProviderEntry> pes = result.elements("provider", new Transformer<XmlDoc.Element, ProviderEntry>() {
            @Override
            public ProviderEntry transform(final XmlDoc.Element pe) throws Throwable {
              return new ProviderEntry(pe);
            }
          });
          setupProviderList(pes);
        }
      } catch (Throwable e) {
      }
    }

    private void setupProviderList(final List<ProviderEntry> pes) {
      // The list is applied on the event dispatch thread, and the abort check runs there too. A
      // lookup that has been superseded by the time its update runs does not touch the panel.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (aborted()) {
            return;
          }
          _ld.setupProviderList(pes);
        }
      });
    }

  }

 /**
  * Clears the provider list. If the domain is not empty, it then aborts any previous lookup and
  * starts a new background thread for this domain.
  */
 private void focusLeftDomain()
  {
    _providers.removeAllItems();
    final String domain = _domain.getText();
    if ( StringUtil.isEmptyOrNull( domain ) )
    {
      return;
    }

    if ( _ldp != null )
    {
      _ldp.abort();
    }
    _ldp = new LookupDomainProviders(this, domain);
    Thread nt = new Thread(_ldp);
    nt.start();
  }

  /**
   * With no providers, a shown provider row is removed, the row count drops by one, and the grid,
   * layout and dialog size are redone. With some providers, the combo is refilled. If its row is
   * not yet shown, user and password are removed and added again after it, because the grid
   * follows add order.
   */
  private void setupProviderList(final List<ProviderEntry> pes) {
    _providers.removeAllItems();
    if (ListUtil.isEmpty(pes)) {
      if (_providers.getParent() == _credPanel) {
        _credPanelRows--;
        _credPanel.remove(_providerLabel);
        _credPanel.remove(_providers);
        SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);
        Container contentPane = getContentPane();
        _credPanel.getParent().validate();
        contentPane.validate();
        contentPane.repaint();
        // Packs the dialog registered through setDefaultDialog so its size fits the new number of
        // rows.
        defaultDialog().pack();
        _user.requestFocusInWindow();
      }
      return;
    }

    for (ProviderEntry pe : pes) {
      _providers.addItem(pe);
    }
    if (_providers.getParent() != _credPanel) {
      _providers.setEnabled(true);
      _credPanel.remove(_userLabel);
      _credPanel.remove(_user);
      _credPanel.remove(_passwordLabel);
      _credPanel.remove(_password);
      // Example: in domain mode the panel goes from 3 rows (domain, user, password) to 4, with the
      // provider row second.
      _credPanelRows++;
      _credPanel.add(_providerLabel);
      _credPanel.add(_providers);
      _credPanel.add(_userLabel);
      _credPanel.add(_user);
      _credPanel.add(_passwordLabel);
      _credPanel.add(_password);

      SpringUtilities.makeCompactGrid(_credPanel, _credPanelRows, 2, 0, 0, 8, 4);
      Container contentPane = getContentPane();
      _credPanel.getParent().validate();
      contentPane.validate();
      contentPane.repaint();
      defaultDialog().pack();
      _providers.requestFocusInWindow();
    }
  }

	/**
	 * Three label/field rows (proxy user, proxy password and the Remember Password checkbox) fill
	 * the 3-by-2 grid.
	 */
	private JComponent createProxyCredFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		
		p.add(new JLabel("Proxy User"));
		_proxyUser = new JTextField(8);
		_proxyUser.setToolTipText("User identifier required if authenticated by a proxy server.");
		_proxyUser.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				_proxyUser.selectAll();
			}

			public void focusLost(FocusEvent e) {
				// ignore
			}
		});
		p.add(_proxyUser);

		p.add(new JLabel("Proxy password"));
		_proxyPassword = new JPasswordField(8);
		p.add(_proxyPassword);
		_proxyPassword.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				_proxyPassword.selectAll();
			}

			public void focusLost(FocusEvent e) {
				// ignore
			}
		});
				
		p.add(new JLabel("Remember Password"));
		_rememberProxyPassword = new JCheckBox();
		p.add(_rememberProxyPassword);
		// Remove the hardwired spacing.
		_rememberProxyPassword.setMargin(new Insets(0, -2, 0, 0));
		_rememberProxyPassword.setHorizontalAlignment(SwingConstants.LEFT);
		_rememberProxyPassword.setIconTextGap(16);
		_rememberProxyPassword.setToolTipText("Store the password for the user?");
		
		SpringUtilities.makeCompactGrid(p, 3, 2, 0, 0, 8, 4);		
		return p;
	}
	
	//	Add fields for logging options.
    private JComponent createLoggingFields() {
        JPanel p = new JPanel(new SpringLayout());
        p.add(createLoggingSettingsFields());
        SpringUtilities.makeCompactGrid(p, 1, 1, 0, 0, 0, 2);

        JPanel cp = new JPanel(new BorderLayout());
        cp.add(p, BorderLayout.NORTH);     
        return cp;
    }
	
	// Adds fields for logging parameters.
    private JComponent createLoggingSettingsFields() {
		JPanel p = new JPanel(new SpringLayout());
		p.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(), 
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		
		p.add(new JLabel("Directory"));
		JPanel pp = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		_loggingDirectory = new JTextField(20);
		_loggingDirectory.setToolTipText("User identifier required if authenticated by a proxy server.");
		// enable/Disable loggingEnabled CheckBox depending on whether a Logging Directory is assigned
		_loggingDirectory.getDocument().addDocumentListener(new DocumentListener() {
			// Only the empty-text case is handled for attribute changes.
			public void changedUpdate(DocumentEvent e) {
				if(_loggingDirectory.getText() == null || _loggingDirectory.getText().length() == 0){
					_loggingEnabled.setSelected(false);
					_loggingEnabled.setEnabled(false);
				}
			}			
			public void removeUpdate(DocumentEvent e) {
				if(_loggingDirectory.getText() == null || _loggingDirectory.getText().length() == 0){
					_loggingEnabled.setSelected(false);
					_loggingEnabled.setEnabled(false);
				} else {	
					File f = new File(_loggingDirectory.getText());
					if(f.exists() && f.isDirectory()) {
						_loggingEnabled.setSelected(true);
						_loggingEnabled.setEnabled(true);
					} else {	
						_loggingEnabled.setSelected(false);
						_loggingEnabled.setEnabled(false);
					}
				}
			}
			// The empty branch does nothing on insert, so the checkbox then keeps its current
			// state.
			public void insertUpdate(DocumentEvent e) {							
				if(_loggingDirectory.getText() == null || _loggingDirectory.getText().length() == 0){
				} else {
					File f = new File(_loggingDirectory.getText());
					if(f.exists() && f.isDirectory()) {
						_loggingEnabled.setSelected(true);
						_loggingEnabled.setEnabled(true);
					} else {	
						_loggingEnabled.setSelected(false);
						_loggingEnabled.setEnabled(false);
					}

				}
			}
		});
		pp.add(_loggingDirectory);
		JButton btn = new JButton("..");
		btn.setPreferredSize(new Dimension(20, 20));
		btn.addActionListener(new ActionListener() {

            @Override
			public void actionPerformed(ActionEvent e) {
				// Opens the chooser at the typed path and allows only directories. Choosing one
				// fills the field, whose listener ticks the checkbox, and then enables the
				// checkbox.
				JFileChooser fc = new JFileChooser();				
    			fc.setCurrentDirectory(_loggingDirectory.getText() == null ? new File(".") : new File(_loggingDirectory.getText()));
    			fc.setDialogTitle("Logging Directory");
    			
    			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    			//disable the "All files" option.
    			fc.setAcceptAllFileFilterUsed(false);
    			int returnVal = fc.showOpenDialog(p);
    			if (returnVal == JFileChooser.APPROVE_OPTION) {
    				File file = fc.getSelectedFile();
    				_loggingDirectory.setText(file.getAbsolutePath());
    				_loggingEnabled.setEnabled(true);
    			}
			}			
		});		
		pp.add(btn);
		p.add(pp);
				
		// add logging enabled option
		p.add(new JLabel("Enabled"));
		_loggingEnabled = new JCheckBox();		
		p.add(_loggingEnabled);
		
		SpringUtilities.makeCompactGrid(p, 2, 2, 0, 0, 4, 4);	
		
		return p;
	}
	
	private JComponent createErrorInfo() {		
		// A status strip with a fixed 36-pixel height: the caps-lock warning at top left, the
		// transport security status at top right, and the error label below, spanning both
		// columns. One constraints object is reused, so values carry over unless they are
		// overwritten; weightx 1 applies to all three labels.
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		p.setPreferredSize(new Dimension(100, 36));
    
		_capsLock = new JLabel();
	    _capsLock.setForeground(Color.RED);
	    _capsLock.setFocusable(false);
	    _capsLock.setFont(_capsLock.getFont().deriveFont(11f).deriveFont(Font.BOLD));
	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1;
	    c.weighty = 0.5;
	    c.anchor = GridBagConstraints.NORTHWEST;
	    p.add(_capsLock, c);
	    
	    _secureStatus = new JLabel();
	    _secureStatus.setForeground(Color.RED);
	    _secureStatus.setFocusable(false);
	    _secureStatus.setFont(_secureStatus.getFont().deriveFont(11f).deriveFont(Font.BOLD));
        c.gridx = 1;
        c.gridy = 0;
        c.weighty = 0.5;
        c.anchor = GridBagConstraints.NORTHEAST;
        p.add(_secureStatus, c);
	    
		_error = new JLabel();
		_error.setForeground(Color.RED);
		_error.setFocusable(false);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weighty = 0;
        c.anchor = GridBagConstraints.SOUTHWEST;
		p.add(_error, c);
		
		return p;
	}
	
	private JComponent createButtons() {
		JPanel p = new JPanel();
		JPanel pp = new JPanel(new GridLayout(1, 2));
		_loginButton = new JButton("Login");
		// Login and Cancel both go through setAction, which checks a login before closing.
		_loginButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAction(ACTION_LOGIN);
			}
		});
		pp.add(_loginButton);
		JButton b = new JButton("Cancel");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setAction(ACTION_CANCEL);
			}
		});
		pp.add(b);		
		p.add(pp);
		return p;
	}
	
	/** Cancels the dialog when the window is closed */
	private void exitForm(WindowEvent evt) {
		setAction(ACTION_CANCEL);
	}
	
	/* Sets the action and hides the dialog.*/
	private void setAction(int action) {
		// A login closes the dialog only when domain, user and password are all non-empty.
		// Otherwise the error is shown, focus moves to a field to fill in, and the dialog stays
		// open. Cancel is not checked.
		if (action == ACTION_LOGIN) {
			if ((domain().length() == 0) || (user().length() == 0)
					|| (password().length() == 0)) {
				displayError("Must specify domain/user/password");
				setLocalFocus();
				return;
			}
		}
		// The action is recorded before dispose because disposing hides the dialog, which returns
		// the modal setVisible call, and the caller reads action() right after.
		_action = action;
		dispose();
	}
}
