/*
 * Codes equal positions, because Converters reads values back by index.
 */
package com.dalnoza.remindmethere.db.entity

enum class WarningMode(val type: Int) {
    NOTIFICAR(0),
    TOCAR_ALARME(1)
}
