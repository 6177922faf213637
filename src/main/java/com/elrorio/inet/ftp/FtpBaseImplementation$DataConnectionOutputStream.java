package com.elrorio.inet.ftp;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;

final class FtpBaseImplementation$DataConnectionOutputStream extends OutputStream {
   private final FtpBaseImplementation base;
   private final FtpConnection connection;
   private final OutputStream output;

   public FtpBaseImplementation$DataConnectionOutputStream(FtpBaseImplementation base, FtpConnection connection) throws FtpException {
      this.base = base;
      this.connection = connection;
      this.output = this.connection.getOutputStream();
   }

   public void close() throws IOException {
      IoUtils.closeQuietly(this.output);
      this.connection.close();

      try {
         this.base.readResponse();
      } catch (FtpException e) {
         ;
      }

   }

   public void flush() throws IOException {
      this.output.flush();
   }

   public void write(int b) throws IOException {
      this.output.write(b);
   }

   public void write(byte[] b) throws IOException {
      this.output.write(b);
   }

   public void write(byte[] b, int off, int len) throws IOException {
      this.output.write(b, off, len);
   }
}
