/*
 * Declares the contract for messages that serialize themselves to a data output stream.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public interface Message
{
    /**
     * As an interface field, ready is static and final and is set once, from initialize, when the
     * interface is initialized.
     */
    public final boolean ready = initialize();


    static boolean initialize()
    {
        // The names are listed by message index starting at 0 with "null"; the method then returns
        // true, which becomes ready.
        String[] paramsList = 
        {
            "null",
            "hello_peer",
            "hello_server",
            "inform_login",
            "inform_change", 
            "inform_actions", 
            "request_ad", 
            "respond_ad", 
            "request_id", 
            "respond_id", 
            "request_username", 
            "respond_username", 
            "request_register", 
            "respond_register", 
            "request_login", 
            "respond_login", 
            "request_profile",
            "respond_profile",
            "request_log",
            "respond_log",
            "request_thing",           //20
            "respond_thing",
            "request_feed",
            "respond_feed",
            "request_data",
            "respond_data",
            "request_passchange", 
            "respond_passchange", 
            "request_log_history",
            "replace_thing",
            "location",                //30
            "request_map",
            "respond_map", 
            "server_message",
            "respond_thing_md5"
        };

        return true;
    }


    /**
     * Should write this message's contents into specified stream.
     */
    void writeTo(DataOutputStream out)
            throws IOException;
}
