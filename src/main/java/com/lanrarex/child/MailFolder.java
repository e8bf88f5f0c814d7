/*
 * The three mailbox folder choices.
 */
package com.lanrarex.child;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MailFolder {
   ALL,
   INBOX,
   SENT;

   /**
    * Built once from values(), so the order matches the declaration order: ALL, INBOX, SENT.
    */
   private static final EnumEntries<MailFolder> entries = EnumEntriesKt.enumEntries(values());

   public static EnumEntries<MailFolder> getEntries() {
      return entries;
   }
}
