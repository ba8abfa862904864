/*
 * Process-wide registry of service objects keyed by name.
 */
package com.pelrovo.core.service

import java.util.HashMap

object ServiceManager {
    var services = HashMap<String, Any>()

    /**
     * A repeated name replaces the earlier object.
     */
    fun registerService(serviceName: String, serviceImp: Any) {
        services.put(serviceName, serviceImp)
    }

    fun getService(serviceName: String): Any? {
        return services.get(serviceName)
    }
}
