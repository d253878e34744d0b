/*
 * Callback interface through which a status string is passed to an implementer.
 */
package zeyt.mw;

public interface StatusConsumer{
    public void setStatus(String status);
}
