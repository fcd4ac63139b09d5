/*
 * Wraps the rule DAO from RulesDatabase.getInstance in static helpers. Writes are launched on
 * GlobalScope and return at once, while reads start an async job and wait for its result. Because
 * writes are never awaited, a read issued right after a write may run before that write lands.
 */
package com.quatera.pokey.database

import android.content.Context
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Holds no state, and every helper fetches the database instance again on each call.
 */
class RulesWorker {
    companion object {
        fun deleteAllRules(context: Context) {
            GlobalScope.launch {
                RulesDatabase.getInstance(context).ruleDao().deleteAllRules()
            }
        }

        /**
         * Returns before the insert runs, so a failure surfaces inside the coroutine rather than
         * to the caller.
         */
        fun insertRule(context: Context, ruleEntity: RuleEntity) {
            GlobalScope.launch {
                RulesDatabase.getInstance(context).ruleDao().insertRule(ruleEntity)
            }
        }

        // Blocks the calling thread until the lookup has finished.
        fun getByPkgName(context: Context, pkgName: String): RuleEntity? {
            // The query runs on GlobalScope's dispatcher, and runBlocking below only waits for it.
            val result = GlobalScope.async {
                RulesDatabase.getInstance(context).ruleDao().getByPkgName(pkgName)
            }
            return runBlocking {
                result.await()
            }
        }

        fun updateUnsuccessfulSessionCount(context: Context, pkgName: String, newValue: Int) {
            GlobalScope.launch {
                RulesDatabase.getInstance(context).ruleDao().updateUnsuccessfulSessionCount(pkgName, newValue)
            }
        }

        /**
         * Makes the same DAO call as the update above, with the value fixed at 0.
         */
        fun resetUnsuccessfulSessionCount(context: Context, pkgName: String) {
            GlobalScope.launch {
                RulesDatabase.getInstance(context).ruleDao().updateUnsuccessfulSessionCount(pkgName, 0)
            }
        }

        fun updateVersionCode(context: Context, pkgName: String, newValue: Long) {
            GlobalScope.launch {
                RulesDatabase.getInstance(context).ruleDao().updateVersionCode(pkgName, newValue)
            }
        }

        // Blocks the calling thread until all rules have been read.
        fun getAll(context: Context): MutableList<RuleEntity> {
            // Returns the list from the DAO exactly as received.
            val result = GlobalScope.async {
                RulesDatabase.getInstance(context).ruleDao().getAll()
            }
            return runBlocking {
                result.await()
            }
        }
    }
}
