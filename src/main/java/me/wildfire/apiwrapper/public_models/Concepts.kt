/*
 * Parses one page of concepts from a JSON string once, at construction, into cursor and list
 * properties. Keys that are missing or set to JSON null leave their property null, so a page
 * without Concepts has a null list, not an empty one.
 */
package me.wildfire.apiwrapper.public_models

import java.util.ArrayList

import org.json.JSONObject

data class Concepts(
  val json: String,
  ) {

  var prevCursor: String?=null
  var nextCursor: String?=null
  var concepts: ArrayList<Concept>?=null

  init {

    json.also {
      val jObject = JSONObject(json)
      if(!jObject.isNull("PrevCursor")) {
        prevCursor = jObject.getString("PrevCursor")
      }
      if(!jObject.isNull("NextCursor")) {
        nextCursor = jObject.getString("NextCursor")
      }
      if(!jObject.isNull("Concepts")) {
        val jconcepts = jObject.getJSONArray("Concepts")

        concepts = ArrayList<Concept>()
        // An empty array makes this range empty, so the result is an empty list.
        for (index in 0..jconcepts.length() - 1) {
          // Each entry must be an object with string ID, Kind and Value, or get or the cast
          // throws.
          val jconcept = jconcepts.get(index) as JSONObject
          val ID = jconcept.get("ID") as String
          val Kind = jconcept.get("Kind") as String
          val Value = jconcept.get("Value") as String
          val concept = Concept(ID, Kind, Value)
          concepts?.add(concept)
        }
      }
    }
  }
}
