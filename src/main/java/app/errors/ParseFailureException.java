package app.errors;

/**
 * Výjimka nesoucí kód chyby
 */

public class ParseFailureException extends Exception {
    /**
     * Error code, kept as the plain int given to the constructor.
     */
    public int chyba;

    public ParseFailureException(int _chyba) {
        chyba = _chyba;
    }
}
