/*
 * Runs two queries against the greeting card table and gives both results to one callback: rows
 * whose sender column equals the signed-in user, then rows whose sender differs, optionally
 * narrowed by a raw SQL fragment. The user id is read from TimSdk on each invoke, and the callback
 * runs on the thread that invokes the action.
 */
package com.zenvafen.timsdk.dao

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.GreetingCard

/**
 * Loads the current user's greeting cards and the cards of all other users.
 * The callback always receives both lists, empty when no user is signed in.
 */
internal class QueryGreetingCardListAction(private val callback: (MutableList<GreetingCard>, MutableList<GreetingCard>) -> Unit,
                                           private val otherCondition: String?): () -> Unit {
    override fun invoke() {
        val meGreetingCards = arrayListOf<GreetingCard>()
        val allGreetingCards = arrayListOf<GreetingCard>()
        // No query runs on this branch.
        if (TimSdk.curUserId.isNullOrEmpty()) {
            callback(meGreetingCards, allGreetingCards)
        } else {
            val tGreetingCard = DaoKeys.GreetingCardColumns.GreetingCardTable
            val userId = TimSdk.curUserId.orEmpty()
            val sb = StringBuilder("WHERE ")
                .append(tGreetingCard.columnFromIdField)
                .append(" = ?")
            // The user id is bound as an argument. A null or empty result leaves meGreetingCards
            // empty.
            val list = IMDatabaseHelper.queryListWithArgs(tGreetingCard, GreetingCard::class.java, "", sb.toString(), arrayOf(userId))
            if (!list.isNullOrEmpty()) {
                meGreetingCards.addAll(list)
            }
            val sb2 = StringBuffer()
                .append("WHERE ")
                .append(tGreetingCard.columnFromIdField)
                .append(" <> ?")
            // otherCondition is appended as raw SQL after AND, so it must be a complete boolean
            // expression, e.g. "x = 1" gives "WHERE <from column> <> ? AND x = 1".
            if (!otherCondition.isNullOrEmpty()) {
                sb2.append(" AND ").append(otherCondition)
            }

            // The <> keeps the user's own cards out of this second list, and the same single
            // argument is bound.
            val allList = IMDatabaseHelper.queryListWithArgs(tGreetingCard, GreetingCard::class.java, "", sb2.toString(), arrayOf(userId))
            if (!allList.isNullOrEmpty()) {
                allGreetingCards.addAll(allList)
            }
            callback(meGreetingCards, allGreetingCards)
        }
    }

}
