/*
 * Builds partner-cache requests, sends them, and applies the server's reply to the local partner
 * table. A request is built either from partner ids plus a kind or from saved JSON text, and
 * syncCache() posts it and branches on requestKind. The TIME_TAG branch compares each returned
 * updated_at with the stored value and queues one VALUE request, through UploadTask, for every id
 * that is new or changed. The VALUE branch downloads each changed partner's logo, inserts or
 * updates its row, and queues a single-partner retry when the download fails. Broadcasts tell
 * listeners to refresh the partner screen or that the sync failed.
 */
package app.server.request;

import android.content.Context;
import android.database.Cursor;

import app.update.BroadcastSender;
import app.update.UploadTask;
import app.challenge.network.JsonRequests;
import app.club.db.PartnerDao;
import app.network.error.NetworkException;
import app.network.transfer.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CachedPartnerRequest extends ServerRequest {
    
    /**
     * Set by both constructors; syncCache() uses it to pick how the response is parsed and stored.
     */
    public JsonRequests.ValueType requestKind;
    /**
     * Any kind other than TIME_TAG builds a full-data request. For example, kind VALUE with ids
     * {7, 9} produces the "cached_get_partner_data" request for those two partners.
     */
    public CachedPartnerRequest(Context context, long partnerId[], final JsonRequests.ValueType kind) throws JSONException {
        super(context);
        switch (kind) {
            case TIME_TAG:
                body = JsonRequests.buildPartnerListRequest(partnerId, "cached_get_partner_list");
                break;
            default:
                body = JsonRequests.buildPartnerListRequest(partnerId, "cached_get_partner_data");
                break;
        }
        requestKind = kind;
    }
    
    /**
     * Restores a request from JSON text such as getBody() yields. The kind is read back from the
     * "request" field: only "cached_get_partner_data" maps to VALUE, and every other value maps to
     * TIME_TAG.
     */
    public CachedPartnerRequest(final Context context, final String body) {
        super(context);
        try {
            this.body = new JSONObject(body);
            requestKind = this.body.get("request").equals("cached_get_partner_data")?
                    JsonRequests.ValueType.VALUE:
                    JsonRequests.ValueType.TIME_TAG;
        } catch (Throwable t) {
            // Malformed JSON or a missing "request" key escapes as an undeclared JSONException
            // rather than being wrapped.
            throw rethrow(t);
        }
    }
    
    /**
     * Returns the HTTP status. A non-200 status only broadcasts a failure and leaves the database
     * untouched. A JSONException while reading a 200 reply broadcasts a failure with
     * getErrorMessage(0) and is rethrown. An unhandled kind throws NetworkException without any
     * broadcast.
     */
    public int syncCache() throws JSONException, NetworkException {
        // The endpoint is assigned on every call, just before send().
        url = "http://api.example/door/cached";
        int responseCode = send();
        if (responseCode == HttpStatus.SC_OK) {
            try {
            switch (requestKind) {
                case VALUE: {
                    final JSONArray lst = JsonRequests.getPartnerList(response);
                    PartnerDao dao = new PartnerDao(context);
                    
                    // is counts partners stored since the last refresh broadcast. With 5 partners
                    // stored, refreshes go out after the 2nd and 4th, and once more after the
                    // loop.
                    for (int i = 0, is = 0; i < lst.length(); i++) {
                        final JSONObject item = (JSONObject) lst.get(i);
                        // An item missing any of these seven keys is skipped with no download,
                        // retry or count.
                        if (item.has("active") &&
                            item.has("description") &&
                            item.has("logo_url") &&
                            item.has("name") &&
                            item.has("updated_at") &&
                            item.has("partner_id") &&  //FIXME: Um parceiro que por algum motivo não carregue vai causar um loop infinito!
                            item.has("logo_file_name")) {
                            
                            final String lastUpdated = item.getString("updated_at");
                            final long partnerId = item.getLong("partner_id");
                            
                            try {
                                dao.openReadableDatabase();
                                
                                //Verifica se o registro já existe
                                final Cursor c = dao.getPartner(partnerId);
                                // insert is true when no row exists. update is true when a row
                                // exists and its ptupdated_at string differs from the server's
                                // updated_at; the exact string comparison means any format change
                                // counts as an update.
                                boolean insert, update = false;
                                if (c.moveToFirst()) {
                                    update = !lastUpdated.equals(c.getString(c.getColumnIndexOrThrow("ptupdated_at")));
                                    insert = false;
                                } else {
                                    insert = true;
                                }
                                c.close();

                                // Items whose logo name fails isPlainFileName are skipped
                                // completely, so no row is written for them.
                                if ((insert || update) && isPlainFileName(item.getString("logo_file_name"))) {
                                    
                                    final String name = item.getString("name");
                                    final String description = item.getString("description");
                                    final String url = item.getString("logo_url");
                                    final String fileName = item.getString("logo_file_name");
                                    final boolean active = item.getBoolean("active");
                                    
                                    //Baixa a imagem
                                    try {
                                        FileDownloader fd = new FileDownloader(context, url, fileName);
                                        // On a failed download nothing is stored; a retry request
                                        // for this one partner is queued instead. Exceptions
                                        // thrown by the download are only printed, and no retry is
                                        // queued for them.
                                        if (fd.download()) {
                                        
                                            // Writes need the writable handle. dao.database is
                                            // what the finally block closes.
                                            dao.database = dao.getWritableDatabase();
                                            if (insert) {
                                                //Parceiro novo
                                                dao.insertPartner(partnerId, name, description, url, fileName, active, lastUpdated);
                                            } else if (update) {
                                                //Parceiro atualizado
                                                dao.updatePartner(partnerId, name, description, url, fileName, active, lastUpdated);
                                            }
                                            
                                            is++;
                                        } else {
                                            //Parceiro não carregado
                                            //Chama um processo para sincronizar esse parceiro
                                            try {
                                                // The single-id retry goes through the same VALUE
                                                // path when it later runs.
                                                CachedPartnerRequest req = new CachedPartnerRequest(context, ArrayUtils.toPrimitive(new Long[] { partnerId }), JsonRequests.ValueType.VALUE);
                                                UploadTask.insertRecord(context, CachedPartnerRequest.class.toString(), req.getBody(), 2);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (ClientProtocolException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            
                            } catch (SQLException e) {
                                e.printStackTrace();
                            } finally {
                                // Both the helper and its database are closed after each item; the
                                // next item reopens them.
                                dao.close();
                                dao.database.close();
                            }

                            if (is == 2) {
                                BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
                                is = 0;
                            }
                        }
                    }
                    // Sent even when nothing was stored, so listeners always get a final refresh
                    // for a successful reply.
                    BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
                    break;
                }
                case TIME_TAG: {
                    // Collects the ids that have no local row or whose stored timestamp differs
                    // from the server's.
                    final List<Long> noUpdated = new ArrayList<Long>();
                    final JSONArray lst = JsonRequests.getPartnerList(response);
                    
                    PartnerDao dao = new PartnerDao(context);
                    dao.openReadableDatabase();
                    try {
                        for (int i = 0; i < lst.length(); i++) {
                            final JSONObject item = (JSONObject) lst.get(i);
                            if (item.has("partner_id") && item.has("updated_at")) {
                                final String lastUpdated = item.getString("updated_at");
                                final long partnerId = item.getLong("partner_id");
                                
                                final Cursor c = dao.getPartner(partnerId);
                                if (c.moveToFirst()) {
                                    if (!lastUpdated.equals(c.getString(c.getColumnIndexOrThrow("ptupdated_at")))) {
                                        noUpdated.add(partnerId);
                                    }
                                } else {
                                    noUpdated.add(partnerId);
                                }
                                c.close();
                            }
                        }
                        // All stale ids go into one queued VALUE request, and the refresh
                        // broadcast is left to that later sync. When nothing is stale, listeners
                        // are told to refresh right away.
                        if (noUpdated.size() > 0) {
                            final Long[] param = new Long[noUpdated.size()];
                            noUpdated.toArray(param);
                            final CachedPartnerRequest req = new CachedPartnerRequest(context, ArrayUtils.toPrimitive(param), JsonRequests.ValueType.VALUE);
                            UploadTask.insertRecord(context, CachedPartnerRequest.class.toString(), req.getBody(), 2);
                        } else {
                            BroadcastSender.broadcastFinish("KEY_UPDATE_GUI_CLUB", context);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        dao.close();
                        dao.database.close();
                    }
                    
                    break;
                }
                default:
                    throw new NetworkException();
            }
            } catch (JSONException e) {
                e.printStackTrace();
                BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(0), context);
                throw e;
            }
        } else {
            BroadcastSender.broadcastFailure("KEY_FAILED", getErrorMessage(responseCode), context);
        }
        
        return responseCode;
    }

    /**
     * Accepts a bare name only. "logo.png" passes; "", ".", "..", "a/b.png" and "a\b.png" all
     * fail, as does any name that File.getName() would shorten.
     */
    private static boolean isPlainFileName(String fileName) {
        return !fileName.isEmpty()
                && !fileName.equals(".")
                && !fileName.equals("..")
                && fileName.indexOf('/') < 0
                && fileName.indexOf('\\') < 0
                && new File(fileName).getName().equals(fileName);
    }

    // Rethrows the given exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave undeclared. The return type lets
        // callers write "throw rethrow(t)", so the compiler treats that branch as ending there.
        throw (T) thrown;
    }

}
