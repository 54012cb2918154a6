/*
 * Holds the one static key string that the signature checks read. It is public and mutable, so it
 * can be replaced at run time.
 */
package sign;

/**
 * Key of the payment service's signatures on payment results (SignChecker).
 */
public final class Form {

    private Form() {
    }

    /**
     * The service's RSA public key, Base64 text of its X.509 encoding. No key of the service is
     * known here, so it is empty: RsaVerifier can make no key of it and every signature is
     * refused.
     */
    public static String publicKey = "";
}
