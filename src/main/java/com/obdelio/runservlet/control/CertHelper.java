/*
 * Reads keys out of key store files, creates a 2048-bit RSA key pair with a self-signed
 * certificate and writes both into a JKS key store, builds escaped distinguished names, and makes
 * random passwords. storeSelfSignedCert turns its six name parts into a DN through toDN, which
 * escapes each value with escapeDN before the certificate is issued. The only shared state is the
 * static SecureRandom used by generatePassword.
 */
package com.obdelio.runservlet.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public final class CertHelper 
{
	/*
	ADD: try to avoid using classes in sun.security.* (!!look again)
	*/

	private static final SecureRandom RANDOM = new SecureRandom();

	private CertHelper()
	{
	}

	// ---------------------------------------------------------------------
	// Loading
	// ---------------------------------------------------------------------

	public static Key loadKey(File keyStoreFile, String keyStoreType,
		char[] keyStorePassword, String alias, char[] keyPassword)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, 
			UnrecoverableKeyException, CertificateException
	{
		KeyStore store = KeyStore.getInstance(keyStoreType);

		InputStream in = new FileInputStream(keyStoreFile);
		try {
			store.load(in, keyStorePassword);
		} finally {
			// Closing in finally releases the file even when load throws, for example on a wrong
			// store password.
			in.close();
		}

		// Returns null when the store has no entry under alias; a wrong keyPassword raises
		// UnrecoverableKeyException instead.
		return store.getKey(alias, keyPassword);
	}

	// ---------------------------------------------------------------------
	// Generating a self-signed certificate and storing it by creating a new 
	// key store or by updating an existing one
	// ---------------------------------------------------------------------

	public static void storeSelfSignedCert(String selfSignerCN, 
		String selfSignerOU, String selfSignerO, String selfSignerL, 
		String selfSignerST, String selfSignerC, String keyAlias, 
		char[] keyPassword, File keyStoreFile, char[] keyStorePassword) 
		throws Exception
	{
		// The store is always JKS here, independent of any type a caller passes to loadKey.
		KeyStore existingStore = KeyStore.getInstance("JKS");

		// Loading an existing file keeps its other entries; a new store must still be initialised
		// with load(null), or setKeyEntry would throw KeyStoreException.
		if (keyStoreFile.exists()) {
			InputStream in = new FileInputStream(keyStoreFile);
			try {
				existingStore.load(in, keyStorePassword);
			} finally {
				in.close();
			}
		} else {
			existingStore.load(null);
		}

		CertAndKeyGen cert = new CertAndKeyGen("RSA", "SHA256WithRSA", null);

		X500Name subjectName = new X500Name(toDN(selfSignerCN, selfSignerOU, 
			selfSignerO, selfSignerL, selfSignerST, selfSignerC));

		// Ten years of 365 days, leap days ignored: 3650 days times 86400 gives 315360000 seconds,
		// the unit getSelfCertificate takes.
		long validity = 10*365; // 10years
		validity = validity * (24 * 60 * 60); // in seconds

		cert.generate(2048);

		PrivateKey privateKey = cert.getPrivateKey();
		Certificate [] certChain = { 
			cert.getSelfCertificate(subjectName, validity) 
		};

		// An entry already stored under keyAlias is replaced, so running this again overwrites the
		// earlier key and certificate.
		existingStore.setKeyEntry(keyAlias, privateKey, keyPassword, certChain);

		// The file is opened for writing only after generation succeeded, because FileOutputStream
		// truncates it at once; the whole store, old entries included, is written back.
		OutputStream out = new FileOutputStream(keyStoreFile);
		try {
			existingStore.store(out, keyStorePassword);
		} finally {
			out.close();
		}
	}

	// ---------------------------------------------------------------------
	// DNs-related methods
	// ---------------------------------------------------------------------

	/*
		De facto standard attribute types:
			2.5.4.3  CN      Common name
			2.5.4.6  C       Country
			2.5.4.7  L       Locality
			2.5.4.11 OU      Organizational unit
			2.5.4.10 O       Organization
			2.5.4.8  ST      State province
			2.5.4.9  STREET  Street address
			0.9.2342.19200300.100.1.25 DC Domain component
			1.2.840.113549.1.9.1       E  E-mail
			2.5.4.12 T       Title
		Extra attributes:
			0.9.2342.19200300.100.1.1  UID    User ID
			1.2.840.113549.1.9.2       UN     Unstructured name
			2.5.4.4                    SURNAME   Surname
			2.5.4.42                   GIVENNAME Given name

	    / ;, =+<>
	 */
	public static String toDN(String cn, String ou, String o, String l, 
		String st, String c)
	{
		// ADD: handle embedded quotes, newlines, ...

		StringBuilder b = new StringBuilder();

		// CN is always written first and cn must not be null, since escapeDN reads its length;
		// other parts are skipped when null or empty, so toDN("web1", "", "Lab", null, "", "DE")
		// gives CN=web1,O=Lab,C=DE.
		b.append("CN=");
		escapeDN(cn, b);

		// ADD: support "email address"/"online contact"?

		// See Principal.getName().

		if (ou != null && ou.length() > 0) {
			b.append(",OU=");
			escapeDN(ou, b);
		}

		if (o != null && o.length() > 0) {
			b.append(",O=");
			escapeDN(o, b);
		}

		if (l != null && l.length() > 0) {
			b.append(",L=");
			escapeDN(l, b);
		}

		if (st != null && st.length() > 0) {
			b.append(",ST=");
			escapeDN(st, b);
		}

		if (c != null && c.length() > 0) {
			b.append(",C=");
			escapeDN(c, b);
		}

		return b.toString();
	}

	/**
	 * Each of + , ; < = > gets a backslash in front and a backslash is doubled, so a,b=c becomes
	 * a\,b\=c; every other character is copied unchanged.
	 */
	private static void escapeDN(String s, StringBuilder b)
	{
		int size = s.length();
		for (int i = 0; i < size; ++i) {
			char ch = s.charAt(i);
			switch (ch) {
			default:
				b.append(ch);
				break;

			case '+':
				b.append("\\+");
				break;
			case ',':
				b.append("\\,");
				break;
			case ';':
				b.append("\\;");
				break;
			case '<':
				b.append("\\<");
				break;
			case '=':
				b.append("\\=");
				break;
			case '>':
				b.append("\\>");
				break;
			case '\\':
				b.append("\\\\");
				break;
			}
		}
	}
	
	// ---------------------------------------------------------------------
	// Generating passwords
	// ---------------------------------------------------------------------

	public static String generatePassword()
	{
		// Each part is the bit pattern of a random double in [0,1) in base 36: its sign bit is
		// clear, so no minus sign, and it stays below the bits of 1.0 (about 4.6e18, under 36^12),
		// so each part has at most 12 lowercase letters or digits and the result at most 48.
		return Long.toString(Double.doubleToLongBits(RANDOM.nextDouble()), 36) +
			Long.toString(Double.doubleToLongBits(RANDOM.nextDouble()), 36) +
			Long.toString(Double.doubleToLongBits(RANDOM.nextDouble()), 36) +
			Long.toString(Double.doubleToLongBits(RANDOM.nextDouble()), 36);
	}
}
