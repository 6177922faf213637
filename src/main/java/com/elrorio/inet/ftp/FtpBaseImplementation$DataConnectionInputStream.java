package com.elrorio.inet.ftp;

import com.elrorio.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;

class FtpBaseImplementation$DataConnectionInputStream extends InputStream {
   private final FtpBaseImplementation base;
   private final FtpConnection connection;
   private final InputStream input;

   public FtpBaseImplementation$DataConnectionInputStream(FtpBaseImplementation base, FtpConnection connection) throws FtpException {
      this.base = base;
      this.connection = connection;
      this.input = this.connection.getInputStream();
   }

   public int available() throws IOException {
      return this.input.available();
   }

   public int read() throws IOException {
      return this.input.read();
   }

   public void close() {
      IoUtils.closeQuietly(this.input);
      this.connection.close();

      try {
         this.base.readResponse();
      } catch (FtpException e) {
         ;
      }

   }

   public void reset() throws IOException {
      this.input.reset();
   }

   public boolean markSupported() {
      return this.input.markSupported();
   }

   public void mark(int readlimit) {
      this.input.mark(readlimit);
   }

   public long skip(long n) throws IOException {
      return this.input.skip(n);
   }

   public int read(byte[] b) throws IOException {
      return this.input.read(b);
   }

   public int read(byte[] b, int off, int len) throws IOException {
      return this.input.read(b, off, len);
   }
}
