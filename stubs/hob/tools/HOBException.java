// Stand-in for the maker's exception class hob.tools.HOBException (outside library, not available).
// Only the constructor is called (Init02); nothing in the project reads the code back.
package hob.tools;

public class HOBException extends Exception {
    public HOBException(int code, String message) {
        super(message);
    }
}
