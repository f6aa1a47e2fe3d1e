package com.zenvafen.timsdk.entity

/**
 * Interface to transfer POJO and SqliteEntity
 */
interface SqliteEntity {

    /**
     * Return the corresponding SqliteEntity
     */
    fun toSqliteEntity(): Any?

}
