/*
 * Stand-in for com.microsoft.aad.adal.PromptBehavior (ADAL is not served): when to show the sign-in
 * prompt.
 */
package com.microsoft.aad.adal;

public enum PromptBehavior {
    Always
}
