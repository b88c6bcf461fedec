package com.lanlato.obdscanner.simulation

import com.lanlato.obdscanner.data.ObdTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * Runs a fixed 60-second drive cycle, mutating one ObdTelemetry instance every 500 ms and passing
 * that same instance to onTelemetryTick, so listeners that keep a value must copy it. The callback
 * runs on a Dispatchers.Default thread from the loop, and on the caller's thread from stop and
 * clearSimDtc.
 */
class SimulationEngine(private val onTelemetryTick: (ObdTelemetry) -> Unit) {
    /**
     * Written by start and stop on the caller's thread, read by the loop on Dispatchers.Default.
     */
    @Volatile
    private var isSimulating = false
    private var simJob: Job? = null
    /**
     * SupervisorJob keeps the scope usable after a failed child, so start can launch again.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Never reset, so a restart resumes mid-cycle. It is incremented before use, so the first tick
     * lands on cycleTick 1.
     */
    private var tickCount = 0

    private val telemetry = ObdTelemetry(
        vehicle = "Toyota Fortuner 2009 (1KD-FTV 3.0L D-4D) [SIM]",
        status = "Simulation Mode (Test Drive)",
        rpm = 750,
        speed = 0,
        coolantTemp = 72,
        engineLoad = 18.0,
        throttlePos = 12.0,
        batteryVoltage = 14.1,
        fuelLevel = 68.5,
        turboBoostPsi = 0.0,
        intakeTemp = 32,
        dtcCodes = listOf("P0401"), // Seeded DTC
        tripDistanceKm = 12.4,
        fuelRateLph = 1.4,
        protocol = "Virtual Toyota CAN Bus (11-bit / 500k)"
    )

    fun isSimulating(): Boolean = isSimulating

    fun getTelemetry(): ObdTelemetry = telemetry

    fun start() {
        if (isSimulating) return
        isSimulating = true
        telemetry.status = "Simulation: Test Drive in Progress"
        
        simJob = scope.launch {
            while (isActive && isSimulating) {
                tickCount++
                
                // Deterministic cycle: 120 ticks (60 seconds) per cycle
                // Ticks 0-10: Idle (750 RPM)
                // Ticks 10-35: City acceleration (ramps to 45 km/h)
                // Ticks 35-70: Highway acceleration with turbo boost (to about 95 km/h)
                // Ticks 70-95: Highway Cruise (about 95 km/h)
                // Ticks 95-120: Deceleration
                
                val cycleTick = (tickCount % 120) // 60 seconds at 500ms intervals
                
                var targetSpeed = 0.0
                var targetRpm = 0
                var targetBoost = 0.0
                var targetThrottle = 0.0
                var targetLoad = 0.0

                if (cycleTick < 10) {
                    // Phase 1: Idle
                    targetSpeed = 0.0
                    targetRpm = 750 + (sin(tickCount.toDouble()) * 25).toInt()
                    targetBoost = 0.0
                    targetThrottle = 0.0
                    targetLoad = 15.0 + cos(tickCount.toDouble()) * 2.0
                } else if (cycleTick < 35) {
                    // Phase 2: City Acceleration
                    val prog = (cycleTick - 10) / 25.0
                    // RPM switches formula at cycleTick 22 to mimic an upshift: tick 21 gives 1200
                    // + 0.44*4200 = 3048, tick 22 gives 1800 - 0.02*3200 = 1736.
                    targetSpeed = prog * 45.0
                    
                    // Automatic transitions
                    targetRpm = if (cycleTick < 22) {
                        (1200 + prog * 2.0 * 2100).toInt()
                    } else {
                        (1800 + (prog - 0.5) * 2.0 * 1600).toInt()
                    }
                    
                    // prog reaches at most 24/25 = 0.96, so the target tops out at 14.08 PSI.
                    targetBoost = 4.0 + prog * 10.5 // spool turbo to 14.5 PSI limit
                    targetLoad = 65.0 + sin(tickCount.toDouble()) * 10.0
                    targetThrottle = 55.0
                } else if (cycleTick < 70) {
                    // Phase 3: Highway Acceleration & High Speed Turbo
                    val prog = (cycleTick - 35) / 35.0
                    targetSpeed = 45.0 + prog * 50.0 // accelerates to 95 km/h
                    targetRpm = (1750 + prog * 850 + sin(tickCount.toDouble()) * 50).toInt()
                    
                    targetBoost = 8.5 + sin(tickCount.toDouble()) * 3.5 // Turbo actively boosting!
                    targetLoad = 42.0 + cos(tickCount.toDouble()) * 6.0
                    targetThrottle = 30.0
                } else if (cycleTick < 95) {
                    // Phase 4: High Speed Gliding/Cruise
                    val cruiseWave = sin(tickCount * 0.15)
                    targetSpeed = 95.0 + cruiseWave * 12.0 // fluctuates between 83-107 km/h
                    
                    targetRpm = 2100 + (cruiseWave * 250).toInt()
                    targetBoost = 6.0 + cruiseWave * 3.5 // varying gradient boost cruise
                    targetLoad = 38.0 + cruiseWave * 8.0
                    targetThrottle = 25.0
                } else {
                    // Phase 5: Deceleration back to idle
                    val prog = (cycleTick - 95) / 25.0
                    // Tick 95 targets 100 km/h and tick 119 targets 4 km/h; cycleTick 0 then hands
                    // over to idle.
                    targetSpeed = 100.0 * (1.0 - prog)
                    targetSpeed = targetSpeed.coerceIn(0.0, 100.0)
                    
                    targetRpm = 850 + ((1.0 - prog) * 1100).toInt()
                    
                    // Fuel cut-off mode!
                    targetBoost = 0.0
                    targetLoad = 12.0
                    targetThrottle = 0.0
                }

                // 1. Apply telemetry values with physical inertia / lag
                telemetry.speed = (telemetry.speed * 0.8 + targetSpeed * 0.2).toInt()
                // Each value moves 20% toward its target per tick. Speed and rpm are truncated to
                // Int, so a rising value settles just below its target: rpm 2096 toward 2100 gives
                // floor(1676.8 + 420) = 2096 again.
                telemetry.rpm = (telemetry.rpm * 0.8 + targetRpm * 0.2).toInt()
                telemetry.turboBoostPsi = telemetry.turboBoostPsi * 0.8 + targetBoost * 0.2
                telemetry.engineLoad = telemetry.engineLoad * 0.8 + targetLoad * 0.2
                telemetry.throttlePos = telemetry.throttlePos * 0.8 + targetThrottle * 0.2

                // 2. Slow warming of engine coolant if below operating temp (88C)
                if (telemetry.coolantTemp < 88) {
                    // One degree every tenth tick: 72 to 88 takes 160 ticks, 80 seconds.
                    telemetry.coolantTemp = (telemetry.coolantTemp + (if (tickCount % 10 == 0) 1 else 0)).coerceAtMost(88)
                }

                // 3. Fluctuate battery voltage slightly
                telemetry.batteryVoltage = 14.05 + (sin(tickCount.toDouble() * 0.4) * 0.25)

                // 4. Accumulate trip distance
                if (telemetry.speed > 0) {
                    // At 95 km/h this adds 95 * 0.5 / 3600 ≈ 0.0132 km per tick.
                    telemetry.tripDistanceKm += (telemetry.speed * (0.5 / 3600.0)) // dist in km this 500ms tick
                }

                // 5. Compute fuel usage rate in Liters per hour (LPH)
                telemetry.fuelRateLph = if (telemetry.speed > 0) {
                    (telemetry.engineLoad * 0.12) + (telemetry.rpm * 0.0018) // virtual fuel math
                } else {
                    // Keyed on the truncated speed. Example while moving: load 40, rpm 2100 give
                    // 4.8 + 3.78 = 8.58 L/h.
                    1.2 // idle fuel
                }

                telemetry.timestamp = System.currentTimeMillis()
                
                // Push simulation updates to the listener
                onTelemetryTick(telemetry)
                
                // Run tick at high-speed 500ms
                delay(500)
            }
        }
    }

    fun stop() {
        isSimulating = false
        // Cancellation is cooperative; the loop also exits on the cleared flag at its next check.
        simJob?.cancel()
        simJob = null
        // Coolant, voltage, trip and DTCs keep their values. Only the moving gauges reset, and
        // listeners get one final update.
        telemetry.status = "Simulation Stopped"
        telemetry.speed = 0
        telemetry.rpm = 0
        telemetry.turboBoostPsi = 0.0
        telemetry.engineLoad = 0.0
        onTelemetryTick(telemetry)
    }

    fun clearSimDtc() {
        // The same instance survives stop and start, so cleared codes stay cleared for this
        // engine's lifetime.
        telemetry.dtcCodes = emptyList()
        onTelemetryTick(telemetry)
    }
}
