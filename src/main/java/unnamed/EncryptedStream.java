/*
 * Encrypts or decrypts a byte stream with AES in 8-bit CFB mode, using a 128-bit key derived from
 * the password by PKCS #5 scheme 2 with 32 iterations, and maps file names to or from the .mcrp
 * suffix. Calls must come in this order: the constructor, begin() to build the cipher, setOutput()
 * to attach the sink, write() any number of times, then flushOutput() and closeOutput(). When
 * encrypting, setOutput() sends a header through the cipher; when decrypting, the first write()
 * checks that header and removes it from the output.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CFBBlockCipher;

public final class EncryptedStream implements CopyPolicy {

    private AESEngine cipherState = null;
    static final int SALT_LEN = 16;
    private CFBBlockCipher blockCipher = null;
    private BufferedBlockCipher cipherEngine = null;
    private boolean encrypting;
    private OutputStream out = null;
    /**
     * Scratch output for processBytes. Its 4096 bytes match getBufferSize, and a single write
     * longer than this makes the cipher throw DataLengthException.
     */
    private byte[] buffer = null;
    private String password = null;
    private boolean initialized = false;
    private boolean firstWrite = true;
    private SecureRandom randomSource = null;
    private int saltLength;

    public EncryptedStream(String pass, boolean encrypt) throws CryptoException {
        encrypting = encrypt;
        password = pass;
        // Passwords under six characters are rejected, and a null password fails here with
        // NullPointerException.
        if (pass.length() < 6) {
            throw new CryptoException("Parol 6 simvoldan kam bo'lmasin");
        }
    }

    public final void begin() throws CryptoException {
        try {
            // placeholder salt, to be replaced with the real value
            byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
            PBEParametersGenerator derivation = new PKCS5S2ParametersGenerator();
            derivation.init(PBEParametersGenerator.PKCS5PasswordToBytes(password.toCharArray()), salt, 32);

            CipherParameters key = derivation.generateDerivedParameters(128);

            randomSource = new SecureRandom();
            cipherState = new AESEngine();
            saltLength = SALT_LEN;

            // With 8-bit feedback the mode's block size is one byte, so BufferedBlockCipher emits
            // each input byte at once and output length equals input length; write relies on this.
            blockCipher = new CFBBlockCipher(cipherState, 8);
            cipherEngine = new BufferedBlockCipher(blockCipher);

            buffer = new byte[4096];
            cipherEngine.init(encrypting, key);
            // setOutput reads this flag. The first call after begin only clears it, and each later
            // call resets the cipher so every new sink starts from the state set here.
            initialized = true;
        } catch (Exception e) {
            throw new CryptoException("Sonlarda xatolik!");
        }
    }

    public final void reset() {
        encrypting = true;
    }

    /**
     * Encrypting appends .mcrp, so notes.txt becomes notes.txt.mcrp. Decrypting requires that
     * suffix and strips its five characters. Directories are rejected in both directions.
     */
    public final FileEntry mapFileName(FileEntry entry) throws CryptoException {
        if (entry.isDirectory()) {
            throw new CryptoException("Sonli papka mumkin emas.");
        }

        FileEntry result;

        if (!encrypting) {
            if (!isProtectedFile(entry)) {
                throw new CryptoException("Himoyalanmagan fayl.");
            }
            result = new FileEntry(entry.name.substring(0, entry.name.length() - ".mcrp".length()), (byte) 2);
        } else {
            String newName = new StringBuffer().append(entry.name).append(".mcrp").toString();
            result = new FileEntry(newName, (byte) 2);
        }

        return result;
    }

    public static final boolean isProtectedFile(FileEntry entry) {
        String name = entry.name;
        return name.endsWith(".mcrp");
    }

    public final void setOutput(OutputStream stream) throws IOException {
        System.gc();
        if (!initialized) {
            cipherEngine.reset();
        } else {
            initialized = false;
        }
        out = stream;
        // Encrypting writes the header at once so it comes before all data in the sink. Decrypting
        // re-arms the header check for the next write.
        if (encrypting) {
            writeHeader();
        } else {
            firstWrite = true;
        }
    }

    // header: random salt followed by the password, checked again on decryption
    private void writeHeader() throws IOException {
        byte[] newSalt = new byte[saltLength];

        try {
            randomSource.nextBytes(newSalt);
        } catch (Exception e) {
            throw new IOException("Sonlarda xatolik!");
        }

        byte[] passBytes = password.getBytes();
        byte[] combined = new byte[newSalt.length + passBytes.length];

        System.arraycopy(newSalt, 0, combined, 0, newSalt.length);
        System.arraycopy(passBytes, 0, combined, newSalt.length, passBytes.length);
        write(combined, 0, combined.length);
    }

    public final void closeOutput() throws IOException {
        out.close();
    }

    public final void write(byte[] data, int offset, int length) throws IOException {
        try {
            cipherEngine.processBytes(data, offset, length, buffer, 0);

            int skip = 0;

            // on the first decrypted block, verify and skip the salt and password header
            if (!encrypting && firstWrite) {
                byte[] passBytes = password.getBytes();

                // Header length is the salt plus the password's bytes in the default charset, e.g.
                // 16 + 7 = 23 for a seven-byte password, and the first decrypted write must hold
                // all of it.
                skip = passBytes.length + saltLength;
                if (skip > length) {
                    throw new IOException("Mumkin bo'lmagan sonli fayl.");
                }

                // Only the bytes after the salt are compared; the salt itself is never checked.
                String storedPassword = new String(buffer, saltLength, passBytes.length);

                if (!storedPassword.equals(password)) {
                    throw new IOException("Mumkin bo'lmagan sonli fayl.");
                }
                firstWrite = false;
            }

            // skip is nonzero only for the first decrypted write, so every later write passes all
            // its bytes on.
            out.write(buffer, skip, length - skip);
        } catch (DataLengthException e) {
            throw new IOException("Sonlarda xatolik!");
        }
    }

    public final void flushOutput() throws IOException {
        out.flush();
    }

    public final int readInto(byte[] b, int off, int len) throws IOException {
        return 0;
    }

    public final int getBufferSize() {
        return 4096;
    }

    public final boolean deferWrite() {
        return false;
    }

    public final void setInput(InputStream in) throws IOException {
    }
}
