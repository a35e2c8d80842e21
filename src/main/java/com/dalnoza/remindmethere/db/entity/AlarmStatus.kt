/*
 * Each code equals its position, which Converters relies on when reading.
 */
package com.dalnoza.remindmethere.db.entity

enum class AlarmStatus(val status: Int) {
    PAUSADO(0),
    ATIVO(1),
    EXPIRADO(2),
    REMOVIDO(3)
}
