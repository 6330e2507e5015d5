package synonix.eneryleen.attackIndicator

/**
 * Datenklasse zur Verfolgung des Combo-Status.
 * @property count Anzahl der getroffenen Schläge innerhalb des Zeitfensters.
 * @property lastHit Zeitstempel (in Millisekunden) des letzten Treffers.
 */
data class ComboData(var count: Int, var lastHit: Long)
