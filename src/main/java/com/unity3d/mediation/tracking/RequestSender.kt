/*
 * A marker interface with no members; HttpRequestSender implements it.
 */
package com.unity3d.mediation.tracking

interface RequestSender
