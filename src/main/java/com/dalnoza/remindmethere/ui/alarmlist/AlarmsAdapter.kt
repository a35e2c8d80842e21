/*
 * Feeds a RecyclerView with alarm rows. setNewAlarmList stores the list and the removal callback,
 * and onCreateViewHolder inflates alert_item for each row. onBindViewHolder then passes the alarm
 * at that position, plus the callback, to ViewHolder.bind. bind fills the text fields, picks an
 * icon from the warning mode and wires the remove button. setNewAlarmList must run before any row
 * is bound, because the listener is lateinit.
 */
package com.dalnoza.remindmethere.ui.alarmlist

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.dalnoza.remindmethere.R
import com.dalnoza.remindmethere.Utils
import com.dalnoza.remindmethere.db.entity.Alarm
import com.dalnoza.remindmethere.db.entity.WarningMode

class AlarmsAdapter(val context: Context) : RecyclerView.Adapter<AlarmsAdapter.ViewHolder>() {

    private var alarmList : List<Alarm> = listOf()
    /**
     * Set only by setNewAlarmList; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var removeAlarmListener: OnRemoveAlarmClick

    fun setNewAlarmList(
        alarmList: List<Alarm>,
        removeAlarmListener: OnRemoveAlarmClick
    ) {
        this.alarmList = alarmList
        this.removeAlarmListener = removeAlarmListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_item, parent, false)
        return ViewHolder(
            view,
            context
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes alarmList directly, so it stays in range only while getItemCount
        // reports the size of that same list.
        holder.bind(alarmList[position], removeAlarmListener)
    }

    override fun getItemCount(): Int {
        return alarmList.size
    }

    class ViewHolder(itemView: View, val context: Context) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up once per holder and reused for every alarm bound to it. Nullable
         * views are written with ?., so a missing one is skipped, while alarmTitle and removeAlarm
         * are forced with !!.
         */
        val alarmTitle: EditText? = itemView.findViewById(R.id.alarmTitle)
        val local: TextView? = itemView.findViewById(R.id.local)
        val expiration: TextView? = itemView.findViewById(R.id.expiration)
        val reminder: TextView? = itemView.findViewById(R.id.reminder)
        val alarmStatus: TextView? = itemView.findViewById(R.id.alarmStatusText)
        val priorityIcon = itemView.findViewById<ImageView>(R.id.priority)
        val removeAlarm = itemView.findViewById<TextView>(R.id.removeAlert)

        fun bind(alarm: Alarm, removeAlarmListener: OnRemoveAlarmClick) {
            alarmTitle!!.setText(alarm.alarmName)
            local?.setText(truncateText(alarm.placeName))
            expiration?.setText(Utils.getDateTime(alarm.endTimestamp))
            reminder?.setText(truncateText(alarm.reminderText))
            alarmStatus?.setText(context.getString(R.string.alarm_state))

            priorityIcon.setImageDrawable(getDrawableForPriorityMode(alarm.warningMode))
            // Each bind replaces the earlier click listener, so a recycled row removes the alarm
            // it currently shows.
            removeAlarm!!.setOnClickListener { removeAlarmListener.onRemove(alarm) }
        }

        // Cuts texts longer than 30 characters and appends an ellipsis
        private fun truncateText(text: String): String {
            // A 35-character text becomes its first 30 characters plus "...", 33 in all; a text of
            // exactly 30 stays unchanged.
            if (text.length > 30) {
                return text.substring(0, 30) + "..."
            }
            return text
        }

        private fun getDrawableForPriorityMode(warningMode: WarningMode) : Drawable {
            // This when has no else branch, so it must cover every WarningMode case, and a new
            // case needs its own drawable here.
            return when (warningMode) {
                WarningMode.NOTIFICAR -> context.applicationContext.resources.getDrawable(R.drawable.ic_notifications_active)
                WarningMode.TOCAR_ALARME -> context.applicationContext.resources.getDrawable(R.drawable.ic_vibration)
            }
        }
    }

    /**
     * Implemented by the caller of setNewAlarmList; it receives the Alarm bound to the tapped row.
     */
    interface OnRemoveAlarmClick{
        fun onRemove(alarm: Alarm)
    }
}
