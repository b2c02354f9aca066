/*
 * Shows a dialog for rating eight symptoms, each on a row of three cumulative level views plus a
 * clear view, and reports the result to a listener. The constructor copies the caller's levels
 * into a private Symptoms object, inflates the layout and calls initUI. initUI paints each row
 * through setStartSymptom and wires the click handlers. Each level click selects the views up to
 * that level and writes 1, 2 or 3 into the private copy, while the row's clear view writes 0. Add
 * and Clear hand the private copy to the SymptomsDialogListener; Cancel dismisses without calling
 * it, so the caller's object is left as it was.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.ik.ovu.R;
import com.ik.ovu.objects.Symptoms;

/**
 * Dialog built with the app's Dialog style. The caller supplies the starting levels and a
 * listener, and the dialog never writes into the Symptoms object it was given.
 */
public class ChooseDialogSymptoms extends Dialog {

    /**
     * Becomes true the first time the Clear button is pressed and is never set back to false, so
     * every later Add press clears all levels again before reporting them.
     */
    boolean flagClear = false;
    /**
     * Receives the dialog and the edited levels on Add and Clear. It is not null-checked, so a
     * null listener would throw on either button.
     */
    SymptomsDialogListener listener;
    /**
     * Private working copy that every click handler edits; created in cloneSymptoms and handed out
     * through the listener.
     */
    Symptoms symptoms;

    /**
     * The Symptoms argument is read at once in cloneSymptoms, so passing null throws before the
     * dialog is built.
     */
    public ChooseDialogSymptoms(Context context, Symptoms symptoms, SymptomsDialogListener listener) {
        super(context, R.style.Dialog);

        // The copy has to exist before initUI runs, because setStartSymptom reads levels from it
        // while painting the rows.
        cloneSymptoms(symptoms);
        this.listener = listener;

        // requestWindowFeature must come before setContentView, since Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_symptoms);

        // initUI looks views up by id, so it must follow setContentView, or findViewById would
        // return null.
        initUI();
    }

    /**
     * Builds a new Symptoms and copies the eight level fields one by one, so edits made in this
     * dialog reach the caller only through the listener. A level field not listed here keeps
     * whatever value new Symptoms() gives it.
     */
    private void cloneSymptoms(Symptoms symptoms){
        this.symptoms = new Symptoms();

        this.symptoms.acne = symptoms.acne;
        this.symptoms.cramps = symptoms.cramps;
        this.symptoms.headaches = symptoms.headaches;
        this.symptoms.backaches = symptoms.backaches;
        this.symptoms.bloating = symptoms.bloating;
        this.symptoms.bodyaches = symptoms.bodyaches;
        this.symptoms.nausea = symptoms.nausea;
        this.symptoms.neckaches = symptoms.neckaches;
    }

    /**
     * Looks up the four views of each of the eight rows and paints their starting state. It then
     * attaches one click handler per view, plus handlers for the Cancel, Add and Clear buttons.
     */
    private void initUI(){
        // Views are declared final because the anonymous click handlers below capture them. Each
        // row's handlers refer only to that row's four views.
        final View acneMin = findViewById(R.id.acne_min), acneMiddle = findViewById(R.id.acne_middle),
                acneMax = findViewById(R.id.acne_max), acneClear = findViewById(R.id.acne_clear);

        final View crampsMin = findViewById(R.id.cramps_min), crampsMiddle = findViewById(R.id.cramps_middle),
                crampsMax = findViewById(R.id.cramps_max), crampsClear = findViewById(R.id.cramps_clear);

        final View headachesMin = findViewById(R.id.headaches_min), headachesMiddle = findViewById(R.id.headaches_middle),
                headachesMax = findViewById(R.id.headaches_max), headachesClear = findViewById(R.id.headaches_clear);

        final View backachesMin = findViewById(R.id.backaches_min), backachesMiddle = findViewById(R.id.backaches_middle),
                backachesMax = findViewById(R.id.backaches_max), backachesClear = findViewById(R.id.backaches_clear);

        final View bloatingMin = findViewById(R.id.bloating_min), bloatingMiddle = findViewById(R.id.bloating_middle),
                bloatingMax = findViewById(R.id.bloating_max), bloatingClear = findViewById(R.id.bloating_clear);

        final View bodyachesMin = findViewById(R.id.bodyaches_min), bodyachesMiddle = findViewById(R.id.bodyaches_middle),
                bodyachesMax = findViewById(R.id.bodyaches_max), bodyachesClear = findViewById(R.id.bodyaches_clear);

        final View nauseaMin = findViewById(R.id.nausea_min), nauseaMiddle = findViewById(R.id.nausea_middle),
                nauseaMax = findViewById(R.id.nausea_max), nauseaClear = findViewById(R.id.nausea_clear);

        final View neckachesMin = findViewById(R.id.neckaches_min), neckachesMiddle = findViewById(R.id.neckaches_middle),
                neckachesMax = findViewById(R.id.neckaches_max), neckachesClear = findViewById(R.id.neckaches_clear);

        // The last argument is the row's index for symptoms.getSymptom, in the order acne 0,
        // cramps 1, headaches 2, backaches 3, bloating 4, bodyaches 5, nausea 6, neckaches 7. The
        // same pairing is repeated in the Add and Clear handlers and must stay in step with this
        // block.
        setStartSymptom(acneClear, acneMin, acneMiddle, acneMax, 0);
        setStartSymptom(crampsClear, crampsMin, crampsMiddle, crampsMax, 1);
        setStartSymptom(headachesClear, headachesMin, headachesMiddle, headachesMax, 2);
        setStartSymptom(backachesClear, backachesMin, backachesMiddle, backachesMax, 3);
        setStartSymptom(bloatingClear, bloatingMin, bloatingMiddle, bloatingMax, 4);
        setStartSymptom(bodyachesClear, bodyachesMin, bodyachesMiddle, bodyachesMax, 5);
        setStartSymptom(nauseaClear, nauseaMin, nauseaMiddle, nauseaMax, 6);
        setStartSymptom(neckachesClear, neckachesMin, neckachesMiddle, neckachesMax, 7);

        // acne
        acneMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any nonzero level shows the row's clear view; the clear handler hides it again
                // when the level returns to 0.
                acneClear.setVisibility(View.VISIBLE);
                // Levels are cumulative. Level 1 selects only the min view and deselects the other
                // two, so going down from a higher level also unselects the views above.
                acneMin.setSelected(true);
                acneMiddle.setSelected(false);
                acneMax.setSelected(false);

                // Writes to the private copy only; nothing is reported until Add or Clear is
                // pressed.
                symptoms.acne = 1;
            }
        });

        acneMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acneClear.setVisibility(View.VISIBLE);
                acneMin.setSelected(true);
                acneMiddle.setSelected(true);
                acneMax.setSelected(false);

                // Level 2 selects min and middle, matching the == 2 branch of setStartSymptom.
                symptoms.acne = 2;
            }
        });

        acneMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acneClear.setVisibility(View.VISIBLE);
                acneMin.setSelected(true);
                acneMiddle.setSelected(true);
                acneMax.setSelected(true);

                // Level 3 selects all three views of the row.
                symptoms.acne = 3;
            }
        });

        acneClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the clear view and deselects all three level views, the same state
                // setStartSymptom draws for level 0.
                acneClear.setVisibility(View.INVISIBLE);
                acneMin.setSelected(false);
                acneMiddle.setSelected(false);
                acneMax.setSelected(false);

                symptoms.acne = 0;
            }
        });

        // cramps
        crampsMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cramps repeats the acne pattern of min 1, middle 2, max 3 and clear 0. Each
                // click sets every view of the row, so the result does not depend on the previous
                // level.
                crampsClear.setVisibility(View.VISIBLE);
                crampsMin.setSelected(true);
                crampsMiddle.setSelected(false);
                crampsMax.setSelected(false);

                symptoms.cramps = 1;
            }
        });

        crampsMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crampsClear.setVisibility(View.VISIBLE);
                crampsMin.setSelected(true);
                crampsMiddle.setSelected(true);
                crampsMax.setSelected(false);

                symptoms.cramps = 2;
            }
        });

        crampsMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crampsClear.setVisibility(View.VISIBLE);
                crampsMin.setSelected(true);
                crampsMiddle.setSelected(true);
                crampsMax.setSelected(true);

                symptoms.cramps = 3;
            }
        });

        crampsClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crampsClear.setVisibility(View.INVISIBLE);
                crampsMin.setSelected(false);
                crampsMiddle.setSelected(false);
                crampsMax.setSelected(false);

                symptoms.cramps = 0;
            }
        });

        // headaches
        View.OnClickListener headachesMinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headachesClear.setVisibility(View.VISIBLE);
                headachesMin.setSelected(true);
                headachesMiddle.setSelected(false);
                headachesMax.setSelected(false);

                symptoms.headaches = 1;
            }
        };

        // Holding the handler in a local variable before attaching it behaves the same as the
        // inline handlers used for acne and cramps.
        headachesMin.setOnClickListener(headachesMinListener);

        View.OnClickListener headachesMiddleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headachesClear.setVisibility(View.VISIBLE);
                headachesMin.setSelected(true);
                headachesMiddle.setSelected(true);
                headachesMax.setSelected(false);

                symptoms.headaches = 2;
            }
        };

        headachesMiddle.setOnClickListener(headachesMiddleListener);

        headachesMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headachesClear.setVisibility(View.VISIBLE);
                headachesMin.setSelected(true);
                headachesMiddle.setSelected(true);
                headachesMax.setSelected(true);

                symptoms.headaches = 3;
            }
        });

        View.OnClickListener headachesClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                headachesClear.setVisibility(View.INVISIBLE);
                headachesMin.setSelected(false);
                headachesMiddle.setSelected(false);
                headachesMax.setSelected(false);

                symptoms.headaches = 0;
            }
        };

        headachesClear.setOnClickListener(headachesClearListener);

        // backaches
        View.OnClickListener backachesMinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backachesClear.setVisibility(View.VISIBLE);
                backachesMin.setSelected(true);
                backachesMiddle.setSelected(false);
                backachesMax.setSelected(false);

                symptoms.backaches = 1;
            }
        };

        backachesMin.setOnClickListener(backachesMinListener);

        View.OnClickListener backachesMiddleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backachesClear.setVisibility(View.VISIBLE);
                backachesMin.setSelected(true);
                backachesMiddle.setSelected(true);
                backachesMax.setSelected(false);

                symptoms.backaches = 2;
            }
        };

        backachesMiddle.setOnClickListener(backachesMiddleListener);

        backachesMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backachesClear.setVisibility(View.VISIBLE);
                backachesMin.setSelected(true);
                backachesMiddle.setSelected(true);
                backachesMax.setSelected(true);

                symptoms.backaches = 3;
            }
        });

        View.OnClickListener backachesClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backachesClear.setVisibility(View.INVISIBLE);
                backachesMin.setSelected(false);
                backachesMiddle.setSelected(false);
                backachesMax.setSelected(false);

                symptoms.backaches = 0;
            }
        };

        backachesClear.setOnClickListener(backachesClearListener);

        // bloating
        View.OnClickListener bloatingMinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bloatingClear.setVisibility(View.VISIBLE);
                bloatingMin.setSelected(true);
                bloatingMiddle.setSelected(false);
                bloatingMax.setSelected(false);

                // Each row's handlers write only their own field, so changing one row never alters
                // another row's level.
                symptoms.bloating = 1;
            }
        };

        bloatingMin.setOnClickListener(bloatingMinListener);

        View.OnClickListener bloatingMiddleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bloatingClear.setVisibility(View.VISIBLE);
                bloatingMin.setSelected(true);
                bloatingMiddle.setSelected(true);
                bloatingMax.setSelected(false);

                symptoms.bloating = 2;
            }
        };

        bloatingMiddle.setOnClickListener(bloatingMiddleListener);

        bloatingMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bloatingClear.setVisibility(View.VISIBLE);
                bloatingMin.setSelected(true);
                bloatingMiddle.setSelected(true);
                bloatingMax.setSelected(true);

                symptoms.bloating = 3;
            }
        });

        View.OnClickListener bloatingClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bloatingClear.setVisibility(View.INVISIBLE);
                bloatingMin.setSelected(false);
                bloatingMiddle.setSelected(false);
                bloatingMax.setSelected(false);

                symptoms.bloating = 0;
            }
        };

        bloatingClear.setOnClickListener(bloatingClearListener);

        // bodyaches
        View.OnClickListener bodyachesMinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bodyachesClear.setVisibility(View.VISIBLE);
                // Example: with bodyaches at 3, a click on the min view leaves only min selected,
                // and the stored level drops from 3 to 1.
                bodyachesMin.setSelected(true);
                bodyachesMiddle.setSelected(false);
                bodyachesMax.setSelected(false);

                symptoms.bodyaches = 1;
            }
        };

        bodyachesMin.setOnClickListener(bodyachesMinListener);

        View.OnClickListener bodyachesMiddleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bodyachesClear.setVisibility(View.VISIBLE);
                bodyachesMin.setSelected(true);
                bodyachesMiddle.setSelected(true);
                bodyachesMax.setSelected(false);

                symptoms.bodyaches = 2;
            }
        };

        bodyachesMiddle.setOnClickListener(bodyachesMiddleListener);

        bodyachesMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bodyachesClear.setVisibility(View.VISIBLE);
                bodyachesMin.setSelected(true);
                bodyachesMiddle.setSelected(true);
                bodyachesMax.setSelected(true);

                symptoms.bodyaches = 3;
            }
        });

        View.OnClickListener bodyachesClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bodyachesClear.setVisibility(View.INVISIBLE);
                bodyachesMin.setSelected(false);
                bodyachesMiddle.setSelected(false);
                bodyachesMax.setSelected(false);

                symptoms.bodyaches = 0;
            }
        };

        bodyachesClear.setOnClickListener(bodyachesClearListener);

        // nausea
        View.OnClickListener nauseaMinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nauseaClear.setVisibility(View.VISIBLE);
                nauseaMin.setSelected(true);
                nauseaMiddle.setSelected(false);
                nauseaMax.setSelected(false);

                symptoms.nausea = 1;
            }
        };

        nauseaMin.setOnClickListener(nauseaMinListener);

        View.OnClickListener nauseaMiddleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nauseaClear.setVisibility(View.VISIBLE);
                nauseaMin.setSelected(true);
                nauseaMiddle.setSelected(true);
                nauseaMax.setSelected(false);

                symptoms.nausea = 2;
            }
        };

        nauseaMiddle.setOnClickListener(nauseaMiddleListener);

        nauseaMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nauseaClear.setVisibility(View.VISIBLE);
                nauseaMin.setSelected(true);
                nauseaMiddle.setSelected(true);
                nauseaMax.setSelected(true);

                symptoms.nausea = 3;
            }
        });

        View.OnClickListener nauseaClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nauseaClear.setVisibility(View.INVISIBLE);
                nauseaMin.setSelected(false);
                nauseaMiddle.setSelected(false);
                nauseaMax.setSelected(false);

                symptoms.nausea = 0;
            }
        };

        nauseaClear.setOnClickListener(nauseaClearListener);

        // neckaches
        View.OnClickListener neckachesMinListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                neckachesClear.setVisibility(View.VISIBLE);
                neckachesMin.setSelected(true);
                neckachesMiddle.setSelected(false);
                neckachesMax.setSelected(false);

                symptoms.neckaches = 1;
            }
        };

        neckachesMin.setOnClickListener(neckachesMinListener);

        View.OnClickListener neckachesMiddleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                neckachesClear.setVisibility(View.VISIBLE);
                neckachesMin.setSelected(true);
                neckachesMiddle.setSelected(true);
                neckachesMax.setSelected(false);

                symptoms.neckaches = 2;
            }
        };

        neckachesMiddle.setOnClickListener(neckachesMiddleListener);

        neckachesMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                neckachesClear.setVisibility(View.VISIBLE);
                neckachesMin.setSelected(true);
                neckachesMiddle.setSelected(true);
                neckachesMax.setSelected(true);

                symptoms.neckaches = 3;
            }
        });

        View.OnClickListener neckachesClearListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                neckachesClear.setVisibility(View.INVISIBLE);
                neckachesMin.setSelected(false);
                neckachesMiddle.setSelected(false);
                neckachesMax.setSelected(false);

                // Neckaches is the last of the eight rows. A new symptom would need its own four
                // views and handlers, an index in all three groups of setStartSymptom calls and a
                // line in cloneSymptoms.
                symptoms.neckaches = 0;
            }
        };

        neckachesClear.setOnClickListener(neckachesClearListener);

        // Cancel only dismisses. The listener is not called, so edits to the private copy are
        // dropped.
        findViewById(R.id.symptoms_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Add reports the private copy but does not dismiss the dialog itself; the listener
        // receives this dialog and any dismissing is left to it.
        findViewById(R.id.symptoms_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After Clear has been pressed once, flagClear makes Add wipe all levels and
                // repaint the eight rows before reporting, so levels picked after Clear are not
                // reported.
                if (flagClear){
                    // clear symptoms
                    symptoms.clear();

                    // These eight calls repeat the painting block from initUI and the Clear
                    // handler, with the same index pairing.
                    setStartSymptom(acneClear, acneMin, acneMiddle, acneMax, 0);
                    setStartSymptom(crampsClear, crampsMin, crampsMiddle, crampsMax, 1);
                    setStartSymptom(headachesClear, headachesMin, headachesMiddle, headachesMax, 2);
                    setStartSymptom(backachesClear, backachesMin, backachesMiddle, backachesMax, 3);
                    setStartSymptom(bloatingClear, bloatingMin, bloatingMiddle, bloatingMax, 4);
                    setStartSymptom(bodyachesClear, bodyachesMin, bodyachesMiddle, bodyachesMax, 5);
                    setStartSymptom(nauseaClear, nauseaMin, nauseaMiddle, nauseaMax, 6);
                    setStartSymptom(neckachesClear, neckachesMin, neckachesMiddle, neckachesMax, 7);
                }
                // ChooseDialogSymptoms.this is needed because a plain this inside the anonymous
                // class would be the OnClickListener.
                listener.onSymptomsSet(ChooseDialogSymptoms.this, symptoms);
            }
        });

        // Clear wipes the private copy, repaints every row and reports at once, without waiting
        // for Add.
        findViewById(R.id.symptoms_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before clearing so that a later Add press also wipes and reports the levels.
                flagClear = true;
                // clear symptoms
                symptoms.clear();

                // Each row is redrawn from whatever getSymptom now returns, since the views change
                // only through the click handlers and setStartSymptom.
                setStartSymptom(acneClear, acneMin, acneMiddle, acneMax, 0);
                setStartSymptom(crampsClear, crampsMin, crampsMiddle, crampsMax, 1);
                setStartSymptom(headachesClear, headachesMin, headachesMiddle, headachesMax, 2);
                setStartSymptom(backachesClear, backachesMin, backachesMiddle, backachesMax, 3);
                setStartSymptom(bloatingClear, bloatingMin, bloatingMiddle, bloatingMax, 4);
                setStartSymptom(bodyachesClear, bodyachesMin, bodyachesMiddle, bodyachesMax, 5);
                setStartSymptom(nauseaClear, nauseaMin, nauseaMiddle, nauseaMax, 6);
                setStartSymptom(neckachesClear, neckachesMin, neckachesMiddle, neckachesMax, 7);
                // The same private copy is passed on both Add and Clear, so a listener that keeps
                // the reference sees later edits made in this dialog.
                listener.onSymptomsSet(ChooseDialogSymptoms.this, symptoms);
            }
        });
    }

    /**
     * Draws one row from the stored level of the given symptom index. A level of 0 hides the clear
     * view and deselects all three; levels 1 to 3 show the clear view and select that many views
     * from min upward. A level outside 0 to 3 matches no branch and leaves the row as it was.
     * Example: for index 2 with a level of 2, headachesClear is shown and only headachesMin and
     * headachesMiddle are selected.
     */
    private void setStartSymptom(View clearView, View minView, View middleView, View maxView, int symptom){
        if (symptoms.getSymptom(symptom) == 0){
            clearView.setVisibility(View.INVISIBLE);
            minView.setSelected(false);
            middleView.setSelected(false);
            maxView.setSelected(false);
        } else if (symptoms.getSymptom(symptom) == 1){
            clearView.setVisibility(View.VISIBLE);
            minView.setSelected(true);
            middleView.setSelected(false);
            maxView.setSelected(false);
        } else if (symptoms.getSymptom(symptom) == 2){
            clearView.setVisibility(View.VISIBLE);
            minView.setSelected(true);
            middleView.setSelected(true);
            maxView.setSelected(false);
        } else if (symptoms.getSymptom(symptom) == 3){
            clearView.setVisibility(View.VISIBLE);
            minView.setSelected(true);
            middleView.setSelected(true);
            maxView.setSelected(true);
        }
    }

    /**
     * Callback for Add and Clear. The Symptoms argument is this dialog's working copy, not the
     * object passed to the constructor.
     */
    public interface SymptomsDialogListener{
        /**
         * The Dialog argument lets the receiver dismiss or otherwise handle the dialog that
         * produced the result.
         */
        void onSymptomsSet(Dialog dialog, Symptoms symptoms);
    }
}
