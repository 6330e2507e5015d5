// Stand-in for the Minecraft server's Bukkit API: a YAML config (read with SnakeYAML) or a section of it.
package org.bukkit.configuration

class ConfigurationSection(map: Map<*, *>) {
    // Paths are strings, while YAML reads a key such as 5: as a number.
    private val values = map.mapKeys { "${it.key}" }

    fun getKeys(deep: Boolean) = values.keys
    fun getString(path: String, def: String? = null) = values[path] as? String ?: def
    fun getStringList(path: String) = (values[path] as? List<*>)?.map { it.toString() } ?: emptyList()
    fun getBoolean(path: String, def: Boolean) = values[path] as? Boolean ?: def
    fun getInt(path: String, def: Int) = (values[path] as? Number)?.toInt() ?: def
    fun getDouble(path: String, def: Double) = (values[path] as? Number)?.toDouble() ?: def
    fun getConfigurationSection(path: String) = (values[path] as? Map<*, *>)?.let { ConfigurationSection(it) }
}
