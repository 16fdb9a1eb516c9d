/*
 * Unchecked exception that carries only a message, with a fixed serialization id.
 */
package br.com.cyrorel.lib.util.exceptions;

public class ISulMissingFeatureException extends RuntimeException {

    private static final long serialVersionUID = -646938235407068452L;

    public ISulMissingFeatureException(String string) {
        super(string);
    }
}
