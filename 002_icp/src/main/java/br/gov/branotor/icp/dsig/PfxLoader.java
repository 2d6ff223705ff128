/*
 * Loads a fixed PFX file from disk into a byte array. XmlSigner calls loadPfxBytes on every sign
 * and every verify, so the file is read again for each call.
 */
package br.gov.branotor.icp.dsig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PfxLoader {

	public final byte[] loadPfxBytes() throws IOException {
		final FileInputStream in = new FileInputStream("C:/eclipse-ganymede/workspace/NfseDemo/src/homologa.pfx");
		return readAllBytes(in);
	}

	private static byte[] readAllBytes(InputStream in) throws IOException {
		// lê os bytes disponíveis no stream e o fecha
		byte[] data = new byte[in.available()];
		int offset = 0;
		// A single read may return fewer bytes than asked for, so offset advances until nothing
		// remains; for example, 3000 bytes might arrive as 2048 and then 952.
		for (int remaining = data.length; remaining > 0;) {
			int count = in.read(data, offset, remaining);
			offset += count;
			remaining -= count;
		}
		in.close();
		return data;
	}

}
