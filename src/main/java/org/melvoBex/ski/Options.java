/*
 * Builds an options screen whose choices are kept in the shared ApplicationContext. onCreate picks
 * the layout and the action list, adds one image button per action, and fills the nickname, group
 * and checkbox fields from the context. Clicks and Enter key presses write back into the context.
 * onStop copies both text fields and saves the settings again, so edits made without pressing
 * Enter are kept.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.HashMap;

public class Options extends Activity {

    /**
     * Application-wide state read and written by every handler here; its saveSettings and
     * loadSettings persist the values.
     */
    ApplicationContext _context;
    EditText nicknameText;
    EditText clubText;
    /**
     * Keys each action id to its button so the selected highlight can be moved. A repeated id in
     * the action list would replace the earlier entry, though both buttons stay on screen.
     */
    HashMap<Integer,ImageButton> buttonActionMap = new HashMap<Integer,ImageButton>();
    HashMap<Integer,ImageButton> buttonStateMap = new HashMap<Integer,ImageButton>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LinearLayout scrollView;
        // With the constant 1029 this takes the default branch, so the plain options layout and
        // its linearLayout1 container receive the buttons.
        switch(1029) {
            case 1026:
            case 2026:
                setContentView(R.layout.options_chasse);
                scrollView = (LinearLayout) findViewById(R.id.chasse_linearLayout1);
                break;
            default:
                setContentView(R.layout.options);
                scrollView = (LinearLayout) findViewById(R.id.linearLayout1);
                break;
        }

        super.onCreate(savedInstanceState);
        //Affichage des options
        // récupération de la configuration
        _context = (ApplicationContext) getApplicationContext();
        // Pixel density factor. For example, a density of 1.5 turns the 60 dp height limit below
        // into 90 pixels.
        float scale = _context.getResources().getDisplayMetrics().density;
        int [] tableau_applis;

        // Here 1029 selects TABLEAU_APPLIS_NEIGE. Only the 1027 branch would also force the
        // current action to 20.
        switch(1029) {
            case 1026:
            case 2026:
                tableau_applis = ApplicationContext.TABLEAU_APPLIS_CHASSE;
                break;
            case 1027:
                tableau_applis = ApplicationContext.TABLEAU_APPLIS_BALLADES;
                _context.action = 20;
                break;
            case 1029:
                tableau_applis = ApplicationContext.TABLEAU_APPLIS_NEIGE;
                break;
            default:
                tableau_applis = ApplicationContext.TABLEAU_APPLIS_PARAPENTE;
                break;
        }
        // Construction des boutons (images) d'action
        for (int action: tableau_applis) {
            // The button takes its picture from BaseItem.getDrawableId for the action, so every id
            // in the array needs a drawable.
            ImageButton bouton = new ImageButton(_context);
            bouton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            bouton.setImageResource(BaseItem.getDrawableId(action));
            bouton.setBackgroundResource(R.drawable.bouton_background);
            // permet de fixer la hauteur du bouton selon le contenu
            bouton.setAdjustViewBounds(true);
            bouton.setMaxHeight((int) (60*scale)); //FIXME (60 dp)
            // permet d'étirer en largeur
            bouton.setScaleType(ImageButton.ScaleType.FIT_XY);
            bouton.setClickable(true);
            Log.d("melvobex","Option: bouton="+bouton);
            buttonActionMap.put(action,bouton);
            // détection du clique sur la cible.
            MyClickListener clk = new MyClickListener(action);
            Log.d("melvobex",""+clk);
            bouton.setOnClickListener(clk);
            // ajout du bouton aux options
            scrollView.addView(bouton);
        }

        switch(1029) {
            case 1026:
            case 2026:
                nicknameText = (EditText) findViewById(R.id.chasse_nickText);
                clubText = (EditText) findViewById(R.id.chasse_editTextGroup);
                break;
            default:
                nicknameText = (EditText) findViewById(R.id.nickText);
                clubText = (EditText) findViewById(R.id.editTextGroup);
                // Only the default layout has the beacons checkbox. It starts from displayBalises
                // and writes back on each click.
                final CheckBox chkBalises = (CheckBox) findViewById(R.id.chkBalises);
                chkBalises.setChecked(_context.displayBalises);
                chkBalises.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        _context.displayBalises =  ((CheckBox) v).isChecked();
                    }
                });
                break;
        }
        nicknameText.setText(_context.nickname);
        nicknameText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        _context.nickname = nicknameText.getText().toString();
                    }
                }
                // Returning false lets the EditText still handle the key. The text is copied only
                // on Enter; otherwise onStop saves the nickname and the group.
                return false;
            }
        });
        // Follows the same pattern as the nickname: it is copied on Enter and saved in onStop.
        clubText.setText(_context.club);
        clubText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        _context.club = clubText.getText().toString();
                    }
                }
                return false;
            }
        });

        CheckBox chkGroup;
        // Both branches look up the same view id.
        switch(1029) {
            case 1026:
            case 2026:
                chkGroup = (CheckBox) findViewById(R.id.chkGroup);
                break;
            default:
                chkGroup = (CheckBox) findViewById(R.id.chkGroup);
                break;
        }
        chkGroup.setChecked(_context.filterGroup);
        chkGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _context.filterGroup = ((CheckBox) v).isChecked();
            }
        });

        // The current action must have a button in buttonActionMap. Otherwise get returns null and
        // setSelected fails.
        _context.loadSettings();

        // Détermination de l'action par défaut
        buttonActionMap.get(_context.action).setSelected(true);

    }

    // Réinitialisation du flag de focus de l'action sélectionnée
    public void unsetActionFocus() {
        // Uses _context.action as the previously chosen action. It must run before that field is
        // overwritten.
        buttonActionMap.get(_context.action).setSelected(false);
    }

    // Sauvegarde du nickname et réinitialisation du flag de focus de l'état sélectionné
    public void unsetStateFocus() {
        // The nickname is copied and saved before the state highlight is cleared. The lookup needs
        // _context.state to be a key of buttonStateMap.
        _context.nickname = nicknameText.getText().toString();
        _context.saveSettings();
        buttonStateMap.get(_context.state).setSelected(false);
    }

    // gestion du clique sur un bouton.
    public class MyClickListener implements View.OnClickListener {

        private int _action;

        public MyClickListener(int a) {
            _action = a;
        }

        // sélectionne l'action associée au bouton cliqué
        public void onClick(View v) {
            // Order matters. The old button is cleared while _context.action still names it, and
            // only then is the new action stored and highlighted.
            unsetActionFocus();
            // Mise à jour de l'action
            _context.action = _action;
            // Marks the settings as changed for other code that reads the context.
            _context.modification = true;
            v.setSelected(true);
            _context.saveSettings();
            Log.i("melvoBex","action: "+_action);
        };
    }

    // appelé à chaque fois que l'activité n'est plus visible (perte du focus)
    @Override
    protected void onStop() {
        // Skips the copy if the text fields were never assigned. The settings are still saved.
        if (nicknameText != null) {
            // Sauvegarde du nickname et du groupe de l'utilisateur
            _context.nickname = nicknameText.getText().toString();
            _context.club = clubText.getText().toString();
        }
        _context.saveSettings();
        super.onStop();
    }

}
