package arc.network.secure;

public interface Password
{
    /**
     * The clear password; a new array on each call.
     */
    char[] toCharArray();
}
