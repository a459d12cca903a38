/*
 * Parses the JSON once into a tree of Node objects, then flattens the open part of that tree into
 * rows. RecyclerView binds each row to a plain TextView indented by depth. Tapping a node that has
 * children flips its open flag and rebuilds the whole row list.
 */
package com.ixmeto.library.view.jsonview.adapter

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Shows JSON text as an indented tree, one row per value; tapping an object or array row folds or
 * unfolds it. Text that is not JSON shows as one row.
 */
class JsonViewerAdapter(json: String, expanded: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private class Node(val depth: Int, val label: String, val children: List<Node>, var open: Boolean)

    var color: Int = Color.BLACK
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val root: Node = try {
        build(0, "", JsonParser.parseString(json), expanded)
    } catch (e: Exception) {
        Node(0, json, emptyList(), expanded)
    }
    private var rows = visible()

    private fun build(depth: Int, key: String, element: JsonElement, expanded: Boolean): Node = when {
        // Labels show the child count. Key "a" holding {"x":1,"y":2} becomes `"a": {2}`, with
        // children `"x": 1` and `"y": 2` one level deeper; array items are labelled by their
        // index.
        element.isJsonObject -> Node(depth, "$key{${element.asJsonObject.size()}}", element.asJsonObject.entrySet()
            .map { build(depth + 1, "\"${it.key}\": ", it.value, expanded) }, expanded)
        element.isJsonArray -> Node(depth, "$key[${element.asJsonArray.size()}]", element.asJsonArray
            .mapIndexed { i, item -> build(depth + 1, "$i: ", item, expanded) }, expanded)
        else -> Node(depth, key + element.toString(), emptyList(), expanded)
    }

    /**
     * A depth-first walk from the root that descends only into open nodes, so a closed node's
     * subtree stays out of rows even when its children are marked open.
     */
    private fun visible(): List<Node> {
        val out = mutableListOf<Node>()
        fun walk(node: Node) {
            out.add(node)
            if (node.open) node.children.forEach(::walk)
        }
        walk(root)
        return out
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val node = rows[position]
        (holder.itemView as TextView).apply {
            text = node.label
            setTextColor(color)
            // 24 px of left padding per level of depth.
            setPadding(node.depth * 24, 4, 0, 4)
            setOnClickListener {
                if (node.children.isNotEmpty()) {
                    node.open = !node.open
                    rows = visible()
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun getItemCount() = rows.size
}
