/*
 * Holds the server settings, protocol and ports, key store or self-signer name parts, firewall,
 * authentication, users and native-service choice, each starting from a default. load and save map
 * every field to a properties key through PropsHelper, with isNativeService only read and written
 * on Windows. toHTML builds a summary page by calling toHTML1, toHTML2 and toHTML3 in that order,
 * the first opening and the last closing the html and body elements, while appendMsg escapes the
 * message text placed between them.
 */
package com.obdelio.runservlet.control;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class Configuration implements Cloneable
{
	public static final int STANDARD_HTTP_PORT = 80;
	public static final int STANDARD_HTTPS_PORT = 443;

	public static final int SUGGESTED_HTTP_PORT = 22080;
	public static final int SUGGESTED_HTTPS_PORT = 22443;

	public static final boolean DEFAULT_IS_SECURE_SERVER = false;
	public static final boolean DEFAULT_IS_SELF_SIGNED_CERT = true;

	/**
	 * Points to .keystore in the home directory given by SystemUtil.homeDir, as an absolute path;
	 * it is computed once, when the class initialises DEFAULT_KEY_STORE_FILE.
	 */
	private static final String defaultKeyStorePath()
	{
		return (new File(SystemUtil.homeDir(), ".keystore")).getAbsolutePath();
	}
	public static final File DEFAULT_KEY_STORE_FILE = 
		new File(defaultKeyStorePath());
	
	public static final String DEFAULT_KEY_STORE_TYPE = "JKS";
	public static final String DEFAULT_KEY_STORE_PASSWORD = "changeit";
	public static final String DEFAULT_KEY_ALIAS = "jetty";

	// ---------------------------------------------------------------------

	public static final String DEFAULT_SELF_SIGNER_CN = NetHelper.getLocalHostName();
	
	public static final boolean DEFAULT_IS_NATIVE_SERVICE = false;

	// ---------------------------------------------------------------------

	public boolean isSecureServer = DEFAULT_IS_SECURE_SERVER;
	/**
	 * Both ports are kept; getServerPort picks one by isSecureServer, so switching protocol does
	 * not lose the other port.
	 */
	public int serverPort = SUGGESTED_HTTP_PORT;
	public int secureServerPort = SUGGESTED_HTTPS_PORT;
	public boolean isSelfSignedCert = DEFAULT_IS_SELF_SIGNED_CERT;

	// ---

	public File keyStoreFile = DEFAULT_KEY_STORE_FILE;
	public String keyStoreType = DEFAULT_KEY_STORE_TYPE;
	public String keyStorePassword = DEFAULT_KEY_STORE_PASSWORD;
	public String keyAlias = DEFAULT_KEY_ALIAS;

	// ---

	public String selfSignerCN = DEFAULT_SELF_SIGNER_CN;
	/**
	 * Empty name parts are left out of the DN that CertHelper.toDN builds.
	 */
	public String selfSignerOU = "";
	public String selfSignerO = "";
	public String selfSignerL = "";
	public String selfSignerST = "";
	public String selfSignerC = "";

	// ---------------------------------------------------------------------

	public boolean configureFirewall = false;

	/**
	 * An empty scheme means none and is left out of the HTML summary.
	 */
	public String authenticationScheme = "";
	/**
	 * An empty array rather than null, so putUsers and toHTML2 can read its length directly.
	 */
	public User [] users = new User[0];

	/**
	 * Set only by the constructor and load, which both force false on platforms other than
	 * Windows.
	 */
	public boolean isNativeService;

	// ---------------------------------------------------------------------

	public Configuration()
	{
		if (SystemUtil.IS_WINDOWS) {
			isNativeService = DEFAULT_IS_NATIVE_SERVICE;
		} else {
			isNativeService = false;
		}
	}

	/**
	 * A shallow copy: both objects share the users array and its User objects. Object.clone does
	 * not throw here, since the class implements Cloneable.
	 */
	public Configuration copy()
	{
		try {
			return (Configuration) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------

	public String getServerProtocol()
	{
		return (isSecureServer ? "HTTPS" : "HTTP");
	}

	public int getServerPort()
	{
		// With the defaults, isSecureServer false gives 22080 and true gives 22443.
		return (isSecureServer ? secureServerPort : serverPort);
	}
	
	// ---------------------------------------------------------------------
	// Loading the configuration
	// ---------------------------------------------------------------------

	public void load(File configFile) throws IOException
	{
		Properties props = PropsHelper.load(configFile);

		load(props);
	}

	/**
	 * Every field is reassigned, each call given the same default the field starts with, so no
	 * value set before load is kept.
	 */
	protected void load(Properties props)
	{
		isSecureServer = PropsHelper.getBoolean(
			props, "isSecureServer", DEFAULT_IS_SECURE_SERVER);

		// The bounds 2 and 65535 are passed for both ports, alongside their suggested defaults.
		serverPort = PropsHelper.getInt(props, "serverPort", 
			2, 65535, 
			SUGGESTED_HTTP_PORT);
		secureServerPort = PropsHelper.getInt(props, "secureServerPort", 
			2, 65535, 
			SUGGESTED_HTTPS_PORT);

		isSelfSignedCert = PropsHelper.getBoolean(
			props, "isSelfSignedCert", DEFAULT_IS_SELF_SIGNED_CERT);

		keyStoreFile = PropsHelper.getFile(props, "keyStoreFile",
			false, false, null, DEFAULT_KEY_STORE_FILE);
		keyStoreType = PropsHelper.getString(
			props, "keyStoreType", DEFAULT_KEY_STORE_TYPE);
		// Read through getPassword, matching putPassword in save, rather than as a plain string.
		keyStorePassword = PropsHelper.getPassword(
			props, "keyStorePassword", DEFAULT_KEY_STORE_PASSWORD);
		keyAlias = PropsHelper.getString(props, "keyAlias", DEFAULT_KEY_ALIAS);

		selfSignerCN = PropsHelper.getString(props, "selfSignerCN", DEFAULT_SELF_SIGNER_CN);		
		selfSignerOU = PropsHelper.getString(props, "selfSignerOU", "");
		selfSignerO = PropsHelper.getString(props, "selfSignerO", "");
		selfSignerL = PropsHelper.getString(props, "selfSignerL", "");
		selfSignerST = PropsHelper.getString(props, "selfSignerST", "");
		selfSignerC = PropsHelper.getString(props, "selfSignerC", "");

		authenticationScheme = 
			PropsHelper.getString(props, "authenticationScheme", "");
		users = getUsers(props);

		// Off Windows the key is ignored and the flag forced false, mirroring save, which drops
		// the key there.
		if (SystemUtil.IS_WINDOWS) {
			isNativeService = PropsHelper.getBoolean(
				props, "isNativeService", DEFAULT_IS_NATIVE_SERVICE);
		} else {
			isNativeService = false;
		}
	}

	/**
	 * Parses each string of the users list with User.fromString and drops those it rejects with
	 * null; for example three strings with one rejected fill two slots of a length-3 array, which
	 * is then trimmed to length 2.
	 */
	protected static final User [] getUsers(Properties props)
	{
		String [] list = PropsHelper.getStrings(props, "users", StringUtil.EMPTY_LIST);

		User [] out = new User[list.length];
		int u = 0;
		for (String str : list) {
			User user = User.fromString(str);
			if (user != null) {
				out[u++] = user;
			}
		}

		if (u != out.length) {
			out = ArrayUtil.trimToSize(out, u);
		}

		return out;
	}

	// ---------------------------------------------------------------------
	// Saving the configuration
	// ---------------------------------------------------------------------

	public void save(String header, File configFile) throws IOException
	{
		// The Properties passed on hold only the keys set by save.
		Properties props = new Properties();
		save(props);

		PropsHelper.save(props, header, configFile);
	}

	protected void save(Properties props)
	{
		props.setProperty("isSecureServer", Boolean.toString(isSecureServer));
		props.setProperty("serverPort", Integer.toString(serverPort));
		props.setProperty("secureServerPort", Integer.toString(secureServerPort));
		props.setProperty("isSelfSignedCert", Boolean.toString(isSelfSignedCert));
		
		props.setProperty("keyStoreFile", keyStoreFile.getPath());
		props.setProperty("keyStoreType", keyStoreType);
		PropsHelper.putPassword(props, "keyStorePassword", keyStorePassword);
		props.setProperty("keyAlias", keyAlias);

		props.setProperty("selfSignerCN", selfSignerCN);
		props.setProperty("selfSignerOU", selfSignerOU);
		props.setProperty("selfSignerO", selfSignerO);
		props.setProperty("selfSignerL", selfSignerL);
		props.setProperty("selfSignerST", selfSignerST);
		props.setProperty("selfSignerC", selfSignerC);

		props.setProperty("authenticationScheme", authenticationScheme);
		putUsers(props, users);

		if (SystemUtil.IS_WINDOWS) {
			props.setProperty("isNativeService", Boolean.toString(isNativeService));
		} else {
			// Removing matters only when props was filled before; the public save always passes an
			// empty one.
			props.remove("isNativeService");
		}
	}

	protected static final void putUsers(Properties props, User [] users)
	{
		String [] list = new String[users.length];
		for (int u = 0; u < users.length; ++u) {
			// Users are stored through toString, so they load back only when User.fromString
			// accepts that form.
			list[u] = users[u].toString();
		}
		PropsHelper.putStrings(props, "users", list);
	}

	// ---------------------------------------------------------------------
	// HTML summary
	// ---------------------------------------------------------------------

	public String toHTML()
	{
		StringBuilder b = new StringBuilder();

		toHTML1(b);
		toHTML2(b);
		toHTML3(b);

		return b.toString();
	}

	public void toHTML1(StringBuilder b)
	{
		b.append("<html>\n");
		b.append("<head>\n");
		b.append("<title>Configuration</title>\n");
		b.append("</head>\n");
		b.append("<body>\n");
	}

	public void toHTML2(StringBuilder b)
	{
		appendMsg(b, "serverProtocol");
		b.append("<br>\n");
		XMLText.escapeXML(getServerProtocol(), b);
		b.append("<br>\n");
		b.append("<br>\n");

		// Certificate
		if (isSecureServer) {
			// Certificate details are listed only in secure mode; a self-signed certificate shows
			// the DN built by CertHelper.toDN from the self-signer fields.
			appendMsg(b, "serverCertificate");
			b.append("<br>\n");

			if (isSelfSignedCert) {
				appendMsg(b, "serverCertificate.SelfSigned");
				b.append(": ");

				String dn = CertHelper.toDN(
					selfSignerCN, selfSignerOU, selfSignerO, 
					selfSignerL, selfSignerST, selfSignerC);
				XMLText.escapeXML(dn, b);
			} else {
				appendMsg(b, "serverCertificate.Actual");
				b.append(":<br>\n");
			
				// &#160; is a non-breaking space; two of them indent the key store lines under the
				// heading.
				b.append("&#160;&#160;");
				appendMsg(b, "keyStoreFile");
				b.append(' ');
				XMLText.escapeXML(keyStoreFile.getPath(), b);
				b.append("<br>\n");

				b.append("&#160;&#160;");
				appendMsg(b, "keyStoreType");
				b.append(' ');
				XMLText.escapeXML(keyStoreType, b);
				b.append("<br>\n");

				b.append("&#160;&#160;");
				appendMsg(b, "keyStorePassword");
				b.append(' ');
				appendPassword(keyStorePassword, b);
				b.append("<br>\n");

				b.append("&#160;&#160;");
				appendMsg(b, "keyAlias");
				b.append(' ');
				XMLText.escapeXML(keyAlias, b);
			}
			b.append("<br>\n");
			b.append("<br>\n");
		}

		int port = getServerPort();
		appendMsg(b, "serverPort");
		b.append("<br>\n");
		b.append(port);
		// Ports up to 1024 get the admin notice, whose table margin takes the place of the second
		// line break; the suggested ports 22080 and 22443 do not.
		if (port <= 1024) {
			b.append("<br>\n");
			appendAdminPrivilegesNotice(b);
		} else {
			b.append("<br>\n");
			b.append("<br>\n");
		}

		if (SystemUtil.IS_WINDOWS) {
			// Only on Windows, the firewall question is shown with the port as its message
			// argument.
			appendMsg(b, "openTCPPort", port);
			b.append("<br>\n");

			if (configureFirewall) {
				appendMsg(b, "yesNo.yes");
				b.append("<br>\n");
				appendAdminPrivilegesNotice(b);
			} else {
				appendMsg(b, "yesNo.no");
				b.append("<br>\n");
				b.append("<br>\n");
			}
		}

		if (authenticationScheme.length() > 0) {
			appendMsg(b, "authenticationScheme");
			b.append("<br>\n");
			XMLText.escapeXML(authenticationScheme, b);

			b.append("<br>\n");
			b.append("<br>\n");
		}

		if (users.length > 0) {
			appendMsg(b, "addUsers");
			b.append(":<br>\n");

			// Usernames are joined with a comma and a space, so two users give name1, name2.
			for (int u = 0; u < users.length; ++u) {
				if (u > 0) {
					b.append(", ");
				}
				XMLText.escapeXML(users[u].username, b);
			}

			b.append("<br>\n");
			b.append("<br>\n");
		}

		if (SystemUtil.IS_WINDOWS) {
			appendMsg(b, "runAsNativeService");
			b.append(":<br>\n");

			if (isNativeService) {
				appendMsg(b, "yesNo.yes");
				b.append("<br>\n");
				appendAdminPrivilegesNotice(b);
			} else {
				appendMsg(b, "yesNo.no");
				b.append("<br>\n");
				b.append("<br>\n");
			}
		}
	}

	// ---

	public static final void appendMsg(StringBuilder b, String key, Object... args)
	{
		// Whitespace is collapsed to suit HTML layout, then the text is escaped so message
		// characters show literally.
		String msg = Msg.msg(key, args);
		msg = XMLText.collapseWhiteSpace(msg);
		XMLText.escapeXML(msg, b);
	}

	public static final void appendPassword(String password, StringBuilder b)
	{
		// One asterisk per character, so an 8-character password shows as ********; password must
		// not be null, since its length is read.
		int len = password.length();
		for (int i = len; i > 0; --i) {
			b.append('*');
		}
	}

	public static final void appendAdminPrivilegesNotice(StringBuilder b)
	{
		b.append("<table border=\"0\" style=\"");
		b.append(" margin-top: 2; margin-bottom: 15;");
		b.append(" margin-left: 50; margin-right: 50;\">\n");

		b.append("<tr valign=\"top\" bgcolor=\"#E0E0FF\">\n");
		b.append("<td>");
		b.append("<img src=\"");
		// The icon URL comes from information.png beside this class on the classpath; getResource
		// returns null when it is absent, so the resource must be present.
		XMLText.escapeXML(Configuration.class.getResource("information.png").toExternalForm(), b);
		b.append("\" width=\"16\" height=\"16\" alt=\"");
		b.append(Msg.msg("info"));
		b.append("\">");
		b.append("</td>\n");

		b.append("<td>");
		XMLText.escapeXML(Msg.msg("requiresAdminPrivileges"), b);
		b.append("</td>\n");

		b.append("</tr>\n");

		b.append("</table>\n");
	}

	public void toHTML3(StringBuilder b)
	{
		// Closes the body and html elements opened by toHTML1.
		b.append("</body>\n");
		b.append("</html>");
	}
}
