/*
 * Validates a license string that is stored XOR-encoded with a single char. A 9-character key
 * ending in strings[7] is accepted before any decoding. Otherwise the decoded text must split into
 * exactly four tokens: product, trial signature, a start time and an expiry time in epoch
 * milliseconds. Rejection reasons are appended to log, which keeps growing across calls and can be
 * read with getLog().
 */
package com.elrorio.util;

import java.util.Date;
import java.util.StringTokenizer;


public class TrialLicense
{

   private String licenseKey = "";
   private char xorKey = 'j';

   private StringBuffer log = new StringBuffer();

   private static String[] strings = { "",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					""
   };

   
   
   /**
    * valid=false marks an expired trial and success=false marks any other failure. The expired
    * case is checked first, so its message, which includes the expiry date, wins.
    */
   public boolean checkLicense()
   {
      String s="";
      boolean valid = true;
      boolean success = true;
      String product = null;
      String trialSignature = null;
      Date currDate = null;
      Date expiryDate = null;
   
      try{
         if(licenseKey.length()==9)
            if(licenseKey.endsWith(strings[7]))
               return true;

         s = xorDecode(licenseKey, xorKey);
      
         // The tokenizer's delimiter set decides how the decoded text splits; any count other than
         // 4 fails.
         StringTokenizer tokenizer = new StringTokenizer(s, "");
      
         int mTokens = 0;
         mTokens = tokenizer.countTokens();
      
         if(mTokens == 4)
         {
         
            String t1 = "";
         
            product = tokenizer.nextToken();
            trialSignature = tokenizer.nextToken();
            try
            {
               t1 = tokenizer.nextToken();
            
               currDate = new Date(Long.parseLong(t1));
            
               expiryDate = new Date(Long.parseLong(tokenizer.nextToken()));
               Date today = new Date();
            
               if(expiryDate.before(currDate))
               {
                  success = false;
                  log.append(strings[4]).append(expiryDate.toString());
                  log.append(strings[6]);
               }
            
               // The expiry and 60-day checks run only when the signature matches this literal.
               if(trialSignature.equals(""))
               {
                  if(today.after(expiryDate))
                     valid = false;
                  else
                  {
                     long days = expiryDate.getTime() - today.getTime();
                     // 60 days in milliseconds
                     boolean farOff = (days > 5184000000l);
                     if(farOff)
                     {
                        success = false;
                        log.append(strings[3]).append(today.toString());
                        log.append(strings[2]);
                     }
                  }
               }
            
                  
            }
            catch(NumberFormatException e)
            {
               success = false;
            }
         
         }
         else
         {
            success = false;
         }
      }
      catch(Exception e)
      {
         success = false;
      }
   
      if(!valid)
      {
         log.append(strings[5]).append(product).append(strings[8]);
         // expiryDate is always set here, because valid only turns false after it has been parsed.
         log.append(expiryDate.toString());
         log.append(strings[1]);
      
         return false;
      }
   
      if(!success)
      {
         // product is still null if decoding or tokenizing failed, and StringBuffer then appends
         // the text "null".
         log.append(strings[5]).append(product).append(strings[0]);
         return false;
      }
   
      return true;
   } 
	
	
   /**
    * XOR with the same char is its own inverse, so this and xorDecode both encode and decode.
    */
   public String xorString(String message, char inkey)
   {
      char[] messChar = message.toCharArray();
      for(int i = 0 ; i < messChar.length ; i++){
         messChar[i] = (char)(messChar[i] ^ inkey);
      }
      return new String(messChar);
   }
   public String xorDecode(String message, char inkey)
   {
      char[] messChar = message.toCharArray();
      for(int i = 0 ; i < messChar.length ; i++)
         messChar[i] = (char)(messChar[i] ^ inkey);
   
      return new String(messChar);
   }
   
   public String getLog()
   {
      return log.toString();   
   }

}
