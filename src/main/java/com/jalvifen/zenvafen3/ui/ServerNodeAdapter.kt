/*
 * This is a tree adapter for the server list, with one provider for area nodes and one for
 * endpoint nodes. Both providers get the same selected-id list.
 */
package com.jalvifen.zenvafen3.ui

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode

import kotlin.jvm.internal.Ref

internal class ServerNodeAdapter(selectedServerId: Ref.ObjectRef<List<Int>>): BaseNodeAdapter() {

    init {
        // The list is read from the ref only here, so the providers never see a later
        // reassignment. A null element throws.
        this.addNodeProvider(LoginActivity.ServerListProvider(selectedServerId.element!!))
        this.addNodeProvider(LoginActivity.ServerItemProvider(selectedServerId.element!!))
    }

    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val baseNode = data[position]

        // Area nodes map to type 0 and endpoint nodes to 1. Any other node gets -1.
        return when (baseNode) {
            is LoginActivity.ServerAreaNode -> {
                0
            }

            is LoginActivity.ServerEndpointNode -> {
                1
            }

            else -> -1
        }
    }
}
