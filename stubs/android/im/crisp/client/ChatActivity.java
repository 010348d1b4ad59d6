// Stand-in for the Crisp chat SDK's ChatActivity (no chat service in this build): a plain screen saying which
// website key the chat would open.
package im.crisp.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        String key = Crisp.getWebsiteId();
        text.setText(key == null || key.isEmpty()
                ? "Chat is not configured (no Crisp website key)."
                : "Chat would open for Crisp website key " + key + ".");
        setContentView(text);
    }
}
