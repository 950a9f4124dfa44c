package com.inet.html.utils;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.annotation.SuppressFBWarnings;
import javax.crypto.Cipher;

/**
 * Class to validate the JWebEngine license string.
 */
public class JWebEngineLicense {

    /** PKCS#8 encoded RSA key used to decrypt the license */
    static final byte[] PRIVATE_KEY = {
        0 /* PKCS#8_KEY_BYTES_PLACEHOLDER */
    };

    /** the license string */
    private  String license = null;

    /** the checksum of the license */
    private int checksum;

    /** the timestamp of the license */
    private long timestamp;

    /** the type of the license, e.g. the number of documents to be rendered simultaneously */
    private int licenseType;

    /** The major version describes the breaking change schema. */
    private int majorVersion = -1;

    /**
     * The rest of the license content. Here you can store e.g. the version and pico version to enable to switch
     * features within JWebEngine.
     */
    private String licenseE;

    /**
     * Creates a new license object from the given license string.
     * <p>
     * If no valid license is able to be parsed {@link #isValid()} will return false.
     * 
     * @param license the license string
     */
    public JWebEngineLicense( String license ) {
        if( license != null ) {
            // Lines are split on "\n", or on "\r" only when no "\n" occurs; blank lines and lines
            // starting with "#" are dropped and the rest joined.
            String breakChar = "\n";
            if( license.indexOf( breakChar ) < 0 ) {
                breakChar = "\r";
            }
            StringBuilder licenseBuilder = new StringBuilder();
            String[] lines = license.split( breakChar );
            for( String line : lines ) {
                line = line.trim();
                if( line.length() > 0 && !line.startsWith( "#" ) ) {
                    licenseBuilder.append( line );
                }
            }
            this.license = licenseBuilder.toString();
        }
        // Any parse, decrypt or checksum failure turns this into a trial license with majorVersion
        // -1, which isValid reports as false.
        try {
            decodeLicense();
        } catch( Exception e ) {
            checksum = -1;
            licenseType = -1;
            majorVersion=-1;
            licenseE="Trial License";
        }
    }

    /**
     * Decrypts the hex encoded license, unscrambles it and parses its fields, verifying the checksum.
     * 
     * @throws Exception if the license is missing or invalid
     */
    @SuppressFBWarnings(value="HARD_CODE_KEY", justification="Simple key for checksums")
    private void decodeLicense() throws Exception {
        if( license == null ) {
            throw new IllegalArgumentException( "License must be set" );
        }
        // Dashes are only grouping, so "AB-CD" and "ABCD" decode the same.
        license = license.replace( "-", "" );
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey key= keyFactory.generatePrivate(new PKCS8EncodedKeySpec(PRIVATE_KEY));
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.DECRYPT_MODE, key);

        int kIdx = 0;
        // Each pair of hex digits becomes one byte, for example "4142" gives {0x41, 0x42}; an odd
        // number of digits makes substring throw.
        byte bytesLicenseKey[] = new byte[(int) (license.length() / 2)];
        for(int i = 0; kIdx < license.length(); i++) {
            bytesLicenseKey[i] = (byte) Integer.parseInt(license.substring(kIdx, kIdx + 2), 16);
            kIdx += 2;
        }
        byte[] decryptedData = cipher.doFinal( bytesLicenseKey );
        license = new String( decryptedData );

        char[] step1 = new char[ license.length() ];
        // The second half is moved in front of the first, for example "abcdef" (offset 3) gives
        // "defabc".
        int offset = license.length() / 2;
        for( int i = 0; i < license.length(); i++ ) {
            if( i >= offset ) {
                step1[i - offset] = license.charAt( i );
            } else {
                step1[step1.length - offset + i] = license.charAt( i );
            }
        }
        char[] flipped = new char[ step1.length ];
        // Neighbouring chars are swapped in pairs, "defabc" gives "edafcb"; with an odd length the
        // last char stays in place.
        for( int i = 0; i < step1.length; i++ ) {
            if( i % 2 != 0 ) {
                flipped[i] = step1[i - 1];
                flipped[i - 1] = step1[i];
            } else if( i == step1.length - 1 ) {
                flipped[i] = step1[i];
            }
        }
        String flippedStr = new String( flipped );

        kIdx = 0;
        // The unscrambled text is hex again and is turned into bytes the same way.
        byte bytesflippedStr[] = new byte[(int) (license.length() / 2)];
        for(int i = 0; kIdx < license.length(); i++) {
            bytesflippedStr[i] = (byte) Integer.parseInt( flippedStr.substring(kIdx, kIdx + 2), 16);
            kIdx += 2;
        }

        int localchecksum = 0;
        String theLicense = new String( bytesflippedStr, "UTF8" );
        // The content needs at least five dash-separated fields:
        // rest-majorVersion-type-timestamp-checksum, read from the end.
        if( theLicense.split( "-" ).length < 5 ) {
            throw new IllegalArgumentException( "License is invalid" );
        }

        int lastIndexOf = theLicense.lastIndexOf( "-" );
        if( lastIndexOf != -1 ) {
            checksum = Integer.parseInt( theLicense.substring( lastIndexOf + 1 ) );
            theLicense = theLicense.substring( 0, lastIndexOf );
        }

        lastIndexOf = theLicense.lastIndexOf( "-" );
        if( lastIndexOf != -1 ) {
            timestamp = Long.parseLong( theLicense.substring( lastIndexOf + 1 ) );
            theLicense = theLicense.substring( 0, lastIndexOf );
            for( char ch : String.valueOf( timestamp ).toCharArray() ) {
                // The checksum is the sum of the char codes of all other fields, for example "7"
                // adds 55.
                localchecksum += ch;
            }
        }

        lastIndexOf = theLicense.lastIndexOf( "-" );
        if( lastIndexOf != -1 ) {
            String doccountstr = theLicense.substring( lastIndexOf + 1 );
            // "unlimited" is stored as -1, yet its own characters still count in the checksum.
            if( "unlimited".equals( doccountstr ) ) {
                licenseType = -1;
            } else {
                licenseType = Integer.parseInt( doccountstr );
            }
            for( char ch : doccountstr.toCharArray() ) {
                localchecksum += ch;
            }
            theLicense = theLicense.substring( 0, lastIndexOf );
        }
        
        lastIndexOf = theLicense.lastIndexOf( "-" );
        if( lastIndexOf != -1 ) {
            majorVersion = Integer.parseInt( theLicense.substring( lastIndexOf + 1 ) );
            theLicense = theLicense.substring( 0, lastIndexOf );
            // The digits are re-rendered from the parsed number, so a value like "01" is checked
            // as "1".
            for( char ch : String.valueOf( majorVersion ).toCharArray() ) {
                localchecksum += ch;
            }
        }
        
        licenseE=theLicense;
        for( char ch : licenseE.toCharArray() ) {
            localchecksum += ch;
        }
        if( localchecksum != checksum ) {
            throw new IllegalArgumentException( "Checksum is invalid." );
        }
    }

    /**
     * The checksum stored in the license string in the key to detect issues.
     * 
     * @return the checksum
     */
    public int getChecksum() {
        return checksum;
    }

    /**
     * The type of the license. Here defined as the number of documents that can be rendered simultaneously.
     * 
     * @return number of document that can be rendered simultaneously. If unlimited -1 is returned
     */
    public int getLicenseType() {
        return licenseType;
    }

    /**
     * Returns the license string; after a successful decryption this is the decrypted content.
     * 
     * @return the license
     */
    public String getLicense() {
        return license;
    }

    /**
     * The rest of the license content. Here you can store e.g. the version and pico version to enable to switch
     * features within JWebEngine.
     * 
     * @return the other license data
     */
    public String getLicenseE() {
        return licenseE;
    }

    /**
     * Return the major version of JWebEngine.
     * <p>
     * The major version describes the breaking change schema.
     * 
     * @return the major version, -1 if undefined
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * The timestamp this license is valid.
     * 
     * @return the timestamp or 0 if not defined
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Check whether this license is valid.
     * 
     * @return true if the major version of the license is 1
     */
    public boolean isValid() {
        // Only major version 1 counts as valid; a failed decode always leaves -1 here.
        if( majorVersion != 1 ) {
            return false;
        }
        return true;
    }
}
