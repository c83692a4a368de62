/*
 * Wraps a pair of Blowfish CBC ciphers without padding: one encrypts outgoing messages and the
 * other decrypts incoming data in 8-byte blocks. The constructor creates both and runs testFirst,
 * which leaves them keyed with a test key, and startSession rekeys both from a session ID before
 * real traffic. Because both use update and never doFinal, each cipher carries its CBC chain from
 * one call to the next, so the two ends must process messages in the same order.
 */
package com.vellavik.triocc;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BFStuff
{
    static final String TAG = "BFStuff";
    /**
     * mCipher decrypts incoming data and mCipherOutput encrypts outgoing data. They are kept
     * separate so that each keeps its own CBC chain state.
     */
    Cipher mCipher;
    Cipher mCipherOutput;

    public BFStuff()
    {
        try {
            mCipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
            mCipherOutput = Cipher.getInstance("Blowfish/CBC/NoPadding");
            Log.i(TAG,"Blowfish setup OK");
            testFirst();
        }
        catch (Exception e) {
            // If either getInstance call fails, the fields are left null and the failure is only
            // logged.
            Log.i(TAG,"Unable to instantiate Blowfish");
        }

    }
    /**
     * Frames a message as a two-byte length header, then the text, then ';' padding up to a
     * multiple of 8 bytes. E.g. 5 bytes of text gives (5+2)%8 = 7, so one ';' is added for one
     * 8-byte block. When the length plus 2 is already a multiple of 8, nothing is added.
     */
    public byte[] encryptCBC(String aPlainData)
    {
        String newData = "xx" + aPlainData;
        int realDataLen = aPlainData.getBytes().length; // Number of bytes after decryption
        int overhang = (realDataLen+2) % 8; // Bytes beyond the last full block
        if (overhang != 0)
            newData += ";;;;;;;;".substring(8-(8-overhang));
        byte padDatas[] = newData.getBytes();
        // The header overwrites the two "x" bytes with the text length, high byte first and
        // excluding header and padding, e.g. 300 becomes 1, 44.
        padDatas[0] = (byte)(realDataLen/256);
        padDatas[1] = (byte)(realDataLen & 0xff);
        // The input is a whole number of 8-byte blocks, so update returns ciphertext for all of
        // it.
        return mCipherOutput.update(padDatas);
    }
    /**
     * Decrypts exactly the first 8 bytes of anEncData into anAllData starting at offs, which needs
     * offs+8 bytes of room. It continues the CBC chain of earlier calls.
     */
    public void decryptCBCBlock(byte[] anEncData, byte[] anAllData, int offs)
    {
        try {
            mCipher.update(anEncData, 0, 8, anAllData, offs);
        }
        catch (Exception e) {
            // Block is left undecrypted
        }
    }
    /**
     * Gives both ciphers the same key, derived from anID through fixed text and character
     * substitutions, and the same IV. Reinitialising restarts both CBC chains, so the other end
     * must start its session at the same point.
     */
    public void startSession(int anID)
    {
        String theKey = "1337Zyrta" + anID + "Leten";
        final String cWay1 = "Z";
        final String cWay2 = "y";
        final String cWay3 = "t";
        final String cMyDest1 = "G";
        final String cMyDest2 = "u";
        final String cMyDest3 = "k";

        theKey = theKey.replace(cWay1,cMyDest1);
        theKey = theKey.replace(cWay2,cMyDest2);
        theKey = theKey.replace(cWay3,cMyDest3);
        byte[] keyBytes = theKey.getBytes();

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "Blowfish");

        IvParameterSpec iv = new IvParameterSpec(
                "12345678".getBytes());
        try {
            mCipherOutput.init(Cipher.ENCRYPT_MODE,secretKeySpec,iv);
            mCipher.init(Cipher.DECRYPT_MODE,secretKeySpec,iv);
            Log.i(TAG,"Session " + anID + " init OK");
        }
        catch (Exception e) {
            Log.i(TAG,"Unable to init Blowfish");
        }
    }
    /**
     * Self-test run by the constructor: a 24-byte message (three blocks, header value 22) is
     * encrypted and then decrypted with the paired cipher, and only the byte counts are logged.
     * Both chains are left advanced under the test key until startSession rekeys them.
     */
    public void testFirst()
    {
        final byte[] testVector = "12345678ABCDEFGH".getBytes();
        byte[] someKey = "1337Gurka1Leken".getBytes();

        // Initialize both ciphers with a test key
        SecretKeySpec secretKeySpec = new SecretKeySpec(someKey, "Blowfish");
        IvParameterSpec iv = new IvParameterSpec(
                "12345678".getBytes());
        try {
            mCipherOutput.init(Cipher.ENCRYPT_MODE,secretKeySpec,iv);
            mCipher.init(Cipher.DECRYPT_MODE,secretKeySpec,iv);
            Log.i(TAG,"Session init OK. Blocksize = " + mCipher.getBlockSize());
        }
        catch (Exception e) {
            Log.i(TAG,"Unable to init Blowfish");
        }

        byte[] encryptedData1 = null;
        try {
            byte[] data = "xxAQR22;fc=NULL;data=ONE".getBytes();
            data[0] = 0; // Message length before pad
            data[1] = (byte)(data.length-2);
            encryptedData1 = mCipherOutput.update(data);
            Log.i(TAG,"Done encrypting part 1" + encryptedData1.length);
        }
        catch (Exception e) {
            Log.i(TAG,"Unable to encrypt test Data");
        }

        try {
            byte[] decryptedData = mCipher.update(encryptedData1);
            Log.i(TAG,"Done decrypting " + decryptedData.length);
        }
        catch (Exception e) {
            Log.i(TAG,"Unable to encrypt test Data");
        }
    }
}
