// Stand-in for the PLM host's Java API (its checked exception); the host is not part of this project.
package matrix.util;

public class MatrixException extends Exception {
    private static final long serialVersionUID = 1L;

    public MatrixException(String message) {
        super(message);
    }
}
