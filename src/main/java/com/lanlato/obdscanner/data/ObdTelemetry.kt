/*
 * Holds one mutable snapshot of vehicle readings with defaults and turns it into a JSON string
 * with snake_case keys. Decimal fields are rounded by formatting and then parsing back, and the
 * list of codes becomes a JSON array.
 */
package com.lanlato.obdscanner.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * In-memory holder for realtime telemetry.
 */
data class ObdTelemetry(
    var vehicle: String = "Toyota Fortuner 2009 (1KD-FTV 3.0L D-4D)",
    var timestamp: Long = System.currentTimeMillis(),
    var status: String = "Standby",
    var rpm: Int = 0,
    var speed: Int = 0,
    var coolantTemp: Int = 0,
    var engineLoad: Double = 0.0,
    var throttlePos: Double = 0.0,
    var batteryVoltage: Double = 12.6,
    var fuelLevel: Double = 75.0,
    var turboBoostPsi: Double = 0.0,
    var intakeTemp: Int = 28,
    var dtcCodes: List<String> = emptyList(),
    var tripDistanceKm: Double = 0.0,
    var fuelRateLph: Double = 0.0,
    var protocol: String = "ISO 15765-4 (CAN 11/500)"
) {
    /**
     * Builds a new JSONObject on each call, so changes to the fields show up only in later calls.
     */
    fun toJsonString(): String {
        val json = JSONObject()
        json.put("vehicle", vehicle)
        json.put("timestamp", timestamp)
        json.put("status", status)
        json.put("rpm", rpm)
        json.put("speed", speed)
        json.put("coolant_temp", coolantTemp)
        // Rounds to one decimal, for example 42.37 becomes "42.4" and then 42.4; if the locale
        // formats with a comma, parsing fails and the unrounded value is written.
        json.put("engine_load", "%.1f".format(engineLoad).toDoubleOrNull() ?: engineLoad)
        json.put("throttle_pos", "%.1f".format(throttlePos).toDoubleOrNull() ?: throttlePos)
        json.put("battery_voltage", "%.2f".format(batteryVoltage).toDoubleOrNull() ?: batteryVoltage)
        json.put("fuel_level", "%.1f".format(fuelLevel).toDoubleOrNull() ?: fuelLevel)
        json.put("turbo_boost_psi", "%.2f".format(turboBoostPsi).toDoubleOrNull() ?: turboBoostPsi)
        json.put("intake_temp", intakeTemp)
        
        // Keeps the list order; an empty list gives [].
        val dtcs = JSONArray()
        dtcCodes.forEach { dtcs.put(it) }
        json.put("dtc_codes", dtcs)
        
        // Two decimals here, for example 3.14159 becomes 3.14.
        json.put("trip_distance_km", "%.2f".format(tripDistanceKm).toDoubleOrNull() ?: tripDistanceKm)
        json.put("fuel_rate_lph", "%.2f".format(fuelRateLph).toDoubleOrNull() ?: fuelRateLph)
        json.put("protocol", protocol)
        
        return json.toString()
    }
}
