/*
 * Names the three history buckets, each with its own storage key.
 */
package cn.brirarex.prismera.data

/** 三份独立历史的作用域；key 用于持久化分桶键。 */
enum class SearchScope(val key: String) {
    Article("article"),
    Note("note"),
    Qna("qna"),
}
