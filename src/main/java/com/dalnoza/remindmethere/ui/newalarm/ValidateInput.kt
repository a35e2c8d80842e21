/*
 * Checks the add-alarm form's place label, reminder text and alarm name in that order. It stops at
 * the first empty field and shows a short Portuguese toast saying what is missing.
 */
package com.dalnoza.remindmethere.ui.newalarm

import android.content.Context
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

class ValidateInput(private val context: Context) {
    /**
     * Returns true only when all three are non-empty; because && short-circuits, at most one toast
     * appears per call.
     */
    fun isUserInfoValid(placeName: TextView, lembrete: EditText, alarmName: EditText): Boolean {
        return isPlaceInfoSet(placeName) && isReminderMsgSet(lembrete) && isAlarmNameSet(alarmName)
    }

    private fun isPlaceInfoSet(placeName: TextView): Boolean {
        // An empty label means no place has been picked yet, since the activity fills it only from
        // the place observer.
        if (placeName.text.isEmpty()) {
            Toast.makeText(context, "Você deve escolher um lugar para ser avisado", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun isReminderMsgSet(lembrete: EditText): Boolean {
        // Only an empty text fails; a reminder made of spaces passes.
        if (lembrete.text.isEmpty()) {
            Toast.makeText(context, "Você deve salvar um aviso", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun isAlarmNameSet(alarmName: EditText): Boolean {
        if (alarmName.text.isEmpty()) {
            Toast.makeText(context, "Você deve dar um nome para este alarme", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }
}
