/*
 * Hosts one nickname field that is loaded from and saved to the client section of
 * SAMP/settings.ini under the game folder. onCreateView inflates the layout and binds both
 * EditText fields to the same view. It then fills that view through InitLogic and installs an
 * editor listener that validates and writes the name when the keyboard action or Enter is pressed.
 * setedittextmain lets another screen take over the field by moving it into the place of a given
 * EditText.
 */
package samp.launcher.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.meldarex.mobile.Config;
import com.meldarex.mobile.R;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

import samp.launcher.util.Utils;

public class EditFragment extends Fragment {
    /**
     * After onCreateView, editTextname and nickname refer to the same R.id.editText view.
     */
    private EditText editTextname;
    public EditText nickname;
    String nickName;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.edit_fragment, container, false);
        editTextname = rootView.findViewById(R.id.editText);
        // Both fields must be set before InitLogic, which writes the stored name through nickname.
        nickname = rootView.findViewById(R.id.editText);
        InitLogic();
        editTextname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for the Search or Done IME actions, or for a hardware Enter key-down.
                // event is null for IME actions, hence the null check before reading it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    try {
                        File f = new File(Utils.getExternalDir(),"/SAMP/settings.ini");
                        if(!f.exists()) {
                            f.createNewFile();
                            f.mkdirs();
                        }
                        Wini data = new Wini(new File(Utils.getExternalDir(),
                                "/SAMP/settings.ini"));
                        // checkValidNick looks up R.id.editText starting from the field itself,
                        // and View.findViewById returns the view when its own id matches, so the
                        // field's current text is validated. The file is stored even when the name
                        // is rejected, leaving its content unchanged.
                        if(checkValidNick(editTextname)){
                            data.put("client",  "name", nickname.getText().toString());
                            Toast.makeText(getActivity(), "ชื่อเล่นใหม่ของคุณได้รับการบันทึกเรียบร้อยแล้ว!", Toast.LENGTH_SHORT).show();
                        }
                        data.store();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "โปรดติดตั้งเกมส์!", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning false leaves the action unconsumed, so the default keyboard handling
                // still runs.
                return false;
            }
        });
        return rootView;
    }

    /**
     * Puts this fragment's field where TexName was, in the same parent at the same index with the
     * same layout params. The field must first leave its own parent, because a view that has a
     * parent cannot be added to another. Both views must currently have ViewGroup parents.
     */
    public void setedittextmain(EditText TexName) {
        // Copy layout params from the old EditText
        ViewGroup.LayoutParams layoutParams = TexName.getLayoutParams();

        // Replace the old EditText with the new one in the parent layout
        ViewGroup parent = (ViewGroup) TexName.getParent();
        int index = parent.indexOfChild(TexName);
        parent.removeView(TexName);
        ((ViewGroup) editTextname.getParent()).removeView(editTextname);
        parent.addView(editTextname, index, layoutParams);



        // Set focus to the new EditText
        editTextname.requestFocus();
    }
    /**
     * Config.init runs before the settings path is built, since getExternalDir reads
     * Config.GAME_PATH. An IOException, such as a missing file, leaves the field as inflated.
     */
    private void InitLogic() {
        Config.init(getContext());
        try {
            Wini data = new Wini(new File(Utils.getExternalDir(),
                    "/SAMP/settings.ini"));
            nickname.setText(data.get("client", "name"));
            data.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty text, or text of fewer than 4 characters, shows a toast and returns false. For example
     * "Bob" (3) is rejected and "Bobby" is accepted.
     */
    public boolean checkValidNick(View v) {
        EditText nickname = v.findViewById(R.id.editText);
        if (nickname.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), "กรุณาป้อนชื่อตัวละคร", Toast.LENGTH_SHORT).show();
            return false;
        } else if (nickname.getText().toString().length() < 4) {
            Toast.makeText(getActivity(), "ความยาวของชื่อเล่นต้องมีอย่างน้อย 4 ตัวอักษร", Toast.LENGTH_SHORT)
                    .show();
            return false;
        } else {
            return true;
        }

    }
    public EditText getEditText() {
        return editTextname;
    }

    public void setEditText(EditText editTextname) {
        this.editTextname = editTextname;
    }
}
