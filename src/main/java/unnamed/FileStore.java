/*
 * Persists one named result as a file under the directory given by the db:home.dir option, writing
 * through a sibling temporary file whose name adds a trailing t. openOutputStream writes into the
 * temporary file, and commit deletes the stored file and renames the temporary file into its
 * place. getConnection and getTempConnection open their connections lazily and keep them in
 * fields. isReady, delete, getSize, getAvailable and commit close them again in a finally block,
 * so only the streams from openInputStream and openOutputStream outlive their call, until the next
 * close.
 */
package unnamed;

import com.sc.mobile.app.SocioCell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileStore extends Result
{
   private FileConnection connection;
   private FileConnection tempConnection;
   private String path;
   private OutputStream output;
   
   /**
    * With db:home.dir set to a/b, path becomes a/b/ plus toFileName(uri) plus .sc; a slash already
    * ending the option is kept as the only separator.
    */
   public FileStore(String uri)
   {
      this.name = uri;
      path = SocioCell.get().optionsManager.getOption("db:home.dir");
      if (!path.endsWith("/")) path += "/";
      path += toFileName(uri) + ".sc";
   }
   
   /**
    * Reports whether the stored file exists; a failure to open it also gives false, and the
    * connection is closed before returning either way.
    */
   public final boolean isReady()
   {
      try
      {
         getConnection();
         return connection.exists();
      }
      catch (Exception e)
      {
         return false;
      }
      finally
      {
         close();
      }
   }
   
   public final InputStream openInputStream() throws IOException
   {
      connection = (FileConnection) Connector.open(path);
      return connection.openInputStream();
   }
   
   /**
    * Each resource is closed in its own try block, so a null field or a failing close only skips
    * that step; the fields are then nulled so the lazy getters open fresh connections next time.
    */
   public final void close()
   {
      try
      {
         output.flush();
         output.close();
      }
      catch (Exception e)
      {
      }
      try
      {
         connection.close();
      }
      catch (Exception e)
      {
      }
      try
      {
         tempConnection.close();
      }
      catch (Exception e)
      {
      }
      output = null;
      connection = null;
      tempConnection = null;
   }
   
   public final OutputStream openOutputStream() throws IOException
   {
      OutputStream stream;
      try
      {
         FileConnection fc = getTempConnection();
         if (!fc.exists())
            fc.create();
         stream = fc.openOutputStream();
      }
      finally
      {
         // close runs before the stream is stored, so the stream itself stays open and is only
         // closed by the next close.
         close();
      }
      // Kept so that the next close flushes and closes it.
      output = stream;
      return stream;
   }
   
   public final FileConnection getConnection() throws IOException
   {
      if (connection == null)
         connection = (FileConnection) Connector.open(path);
      return connection;
   }
   
   private FileConnection getTempConnection() throws IOException
   {
      if (tempConnection == null)
         tempConnection = (FileConnection) Connector.open(path + "t");
      return tempConnection;
   }

   /**
    * The connection is closed and cleared before finally runs close, so close does not touch it a
    * second time; an IOException is reported through the app manager instead of being thrown.
    */
   public final void delete()
   {
      try
      {
         getConnection();
         connection.delete();
         connection.close();
         connection = null;
      }
      catch (IOException e)
      {
         SocioCell.get().appManager.error("delete file", e);
      }
      finally
      {
         close();
      }
   }
   
   public final int getSize()
   {
      try
      {
         getConnection();
         // The long file size is narrowed to int; an open failure gives 0, while getAvailable also
         // checks existence and catches any exception.
         return (int) connection.fileSize();
      }
      catch (IOException e)
      {
         return 0;
      }
      finally
      {
         close();
      }
   }
   
   public final int getAvailable()
   {
      try
      {
         getConnection();
         if (connection.exists())
            return (int) connection.fileSize();
         else
            return 0;
      }
      catch (Exception e)
      {
         return 0;
      }
      finally
      {
         close();
      }
   }   
   
   public final void commit()
   {
      try
      {
         getConnection();
         getTempConnection();
         // Only a written temporary file replaces the stored one; readers commit too.
         if (!tempConnection.exists()) return;
         // The stored file is removed and its connection closed before the temporary file takes
         // its name.
         if (connection.exists()) connection.delete();
         connection.close();
         // rename takes a bare file name, so only the part after the last slash is passed: for
         // path a/b/x.sc the temporary file a/b/x.sct becomes x.sc.
         int start = path.lastIndexOf('/');
         tempConnection.rename(path.substring(start+1));
      }
      catch (IOException e)
      {
         SocioCell.get().appManager.error("commit file", e);
      }
      finally
      {
         close();
      }
   }

   /**
    * Every commit already renames the written file into place, so there is nothing left to do.
    */
   public final void markComplete()
   {
   }
}
