/*
 * Holds the permission name string for C2D_MESSAGE in this app's package.
 */
package br.com.cyrorel.TriunfoConcebra.SGO;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="br.com.cyrorel.TriunfoConcebra.SGO.permission.C2D_MESSAGE";
    }
}
