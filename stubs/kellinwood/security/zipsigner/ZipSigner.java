/*
 * Stand-in for the kellinwood zipsigner library, which no registry here serves. It signs a ZIP
 * the JAR way (META-INF/MANIFEST.MF, .SF and .RSA) with the JDK's JarSigner. The key of a key
 * mode is read from the class path: "testkey" is testkey.p12 beside this file, a PKCS12 key
 * store made once with keytool (alias testkey, password android).
 */
package kellinwood.security.zipsigner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class ZipSigner {

	private static final char[] PASSWORD = "android".toCharArray();

	private String keymode;

	public ZipSigner() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
	}

	/**
	 * The mode is stored unchecked and only names a .p12 resource here; the library's own modes
	 * such as auto or none get no special handling.
	 */
	public void setKeymode(String mode) {
		keymode = mode;
	}

	public void signZip(String inputZip, String outputZip) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = ZipSigner.class.getResourceAsStream(keymode + ".p12");
		try {
			store.load(in, PASSWORD);
		} finally {
			in.close();
		}
		PrivateKey key = (PrivateKey) store.getKey(keymode, PASSWORD);
		JarSigner signer = new JarSigner.Builder(key, CertificateFactory.getInstance("X.509")
				.generateCertPath(Arrays.asList(store.getCertificateChain(keymode)))).build();
		ZipFile zip = new ZipFile(inputZip);
		OutputStream out = new FileOutputStream(outputZip);
		try {
			signer.sign(zip, out);
		} finally {
			out.close();
			zip.close();
		}
	}
}
