/*
 * Stand-in for the zalnorio analytics server (stubs/, a process of its own): it listens with
 * https on this machine's loopback address, port 443, with the certificate that the build made for
 * www.zalnorio.com, and prints each record that it receives: its path and the decoded text.
 * Run: java stubs/zalnorio-server/ZalnorioServer.java KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ZalnorioServer {
	public static void main(String[] args) throws Exception {
		char[] password = args[1].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/ggl/", exchange -> {
			// A form whose one field, text, holds the record; the client encodes it as ISO-8859-1.
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String field : form.split("&"))
				if (field.startsWith("text="))
					System.out.println(exchange.getRequestURI().getPath() + " "
							+ URLDecoder.decode(field.substring(5), StandardCharsets.ISO_8859_1));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		System.out.println("zalnorio stand-in listening on https://www.zalnorio.com/ggl/");
	}
}
