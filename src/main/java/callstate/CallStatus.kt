/*
 * The states a phone call can be reported in, from no call to ended.
 */
package callstate

enum class CallStatus { NOTHING, CALL_INCOMING, CALL_STARTED, CALL_ENDED }
