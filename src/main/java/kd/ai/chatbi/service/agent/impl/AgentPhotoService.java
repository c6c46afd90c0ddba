/*
 * Manages the preset agent avatar images kept in table t_cbi_agent_photo (id, description, URL,
 * type) and mirrored as one recall index entry per photo. initAgentPhoto checks whether the recall
 * vector index exists or a config switch forces a rebuild. When a rebuild runs, initPhotos reads
 * images from the agentphoto/v1 resource, gives each a new id and relative URL and replaces all
 * table rows, then getAllPhoto reads them back to send an INIT batch to the recall service. The
 * remaining methods read single URLs from the table, the default being the row whose type is
 * default.
 */
package kd.ai.chatbi.service.agent.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.enums.RecallIndexTypeEnum;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.ImageReader;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.recallengine.common.entity.RecallWriteDTO;
import kd.ai.chatbi.recallengine.common.enums.OprationTypeEnum;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.io.FileUtils;

public class AgentPhotoService {

    private static final Log log = LogFactory.getLog(AgentPhotoService.class);

    private static final String PHOTO_DEFAULT_TYPE = "default";
    /**
     * Prefix of a PNG data URI; values starting with it are inline images rather than paths.
     */
    private static final String PHOTO_BASE64_SUFFIX = "data:image/png;base64,";
    private static final String PHOTO_URL_SUFFIX = "/kingdee/chatbi/images/pc/agent/";


    /**
     * Inline data URIs pass through unchanged; anything else is treated as a relative path and
     * prefixed with the host, so /kingdee/chatbi/images/pc/agent/cat.png becomes host plus that
     * path.
     */
    public static String getPhotoUrl(String photoUrl){
        if(photoUrl.startsWith(PHOTO_BASE64_SUFFIX)){
            return photoUrl;
        }
        return CbiUtils.getHost()+photoUrl;
    }

    /**
     * 初始化默认的智能体头像
     * @return 默认的图片
     */
    public static String initAgentPhoto(){

        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        String status = recallProxyService.queryVectorStatus(ChatBiConstant.AGENT_PHOTO_INDEX_ID,RecallIndexTypeEnum.agentPhoto.name());
        String isInit = ChatBiConfig.getConfigValue("cbi_enabled_init_agent_photo", "false");

        // A null status is taken to mean the index has never been built; setting
        // cbi_enabled_init_agent_photo to true forces a rebuild on every call.
        if(status == null || Boolean.parseBoolean(isInit)){
            initPhotos();
            // Reads back from the table rather than reusing the loaded list, so the recall entries
            // carry the ids actually stored.
            List<Map<String, String>> photos = getAllPhoto();

            List<RecallWriteDTO> recallWrites = new ArrayList<>();
            RecallWriteDTO recallWriteDTO = new RecallWriteDTO();
            recallWriteDTO.setType(RecallIndexTypeEnum.agentPhoto.name());
            recallWriteDTO.setOperationType(OprationTypeEnum.INIT.name());
            List<RecallWriteDTO.ValueDTO> values = photos.stream().map(stringMap -> {
                RecallWriteDTO.ValueDTO value = new RecallWriteDTO.ValueDTO();
                value.setValueType(stringMap.get("id"));
                RecallWriteDTO.ContentDTO content = new RecallWriteDTO.ContentDTO();
                // Keyword and alias are the stored name with its last extension cut off, so
                // cat.png becomes cat.
                String name = stringMap.get("name").substring(0,stringMap.get("name").lastIndexOf("."));
                content.setId(stringMap.get("id"));
                content.setKeyword(name);
                content.setAlias(name);
                value.setContent(Collections.singletonList(content));
                return value;
            }).collect(Collectors.toList());

            recallWriteDTO.setValue(values);
            recallWrites.add(recallWriteDTO);
            // The photo index id is passed as a string along with the single INIT batch.
            DispatchServiceHelper.invokeBizService("ai", "chatbi", "RecallService", "write", new Object[]{String.valueOf(ChatBiConstant.AGENT_PHOTO_INDEX_ID), recallWrites});

        }
        // The default photo URL is returned whether or not initialization ran.
        return defaultPhoto();
    }


    /**
     * Gives each photo a URL under PHOTO_URL_SUFFIX plus its file name and a new long id, removes
     * its path entry, then replaces the table contents; errors are logged and not rethrown, so
     * initAgentPhoto carries on with whatever the table holds.
     */
    private static void initPhotos(){


        try {
            List<Map<String, String>> photos = ImageReader.readImageFiles("agentphoto/v1", false);
            photos.forEach(photo -> {
                try {

                    String url = PHOTO_URL_SUFFIX+photo.get("fileName");
                    photo.put("url",url);
                    photo.remove("path");
                    Long id = ID.genLongId();
                    photo.put("id",String.valueOf(id));

                }catch (Exception e1){
                    log.error("upload agent photo error: ",e1);
                }
            });
            insertAgentPhoto(photos);
        }catch (Exception e){
            log.error("load agent photo from file error: ",e);
        }
    }

    /**
     * Lists every row as a map with id, name (from fdesc) and url keys, in the order the database
     * returns them.
     */
    public static List<Map<String,String>> getAllPhoto(){
        String insertSql = "select fid,fdesc,furl from t_cbi_agent_photo";
        return DB.query(CBIConstant.DB_ROUTE, insertSql, null, resultSet -> {
            List<Map<String,String>> list = new ArrayList<>(10);
            while ((resultSet.next())) {
                list.add(MapUtils.of("id",resultSet.getString("fid"),"name",resultSet.getString("fdesc"),"url",resultSet.getString("furl")));

            }
            return list;
        });
    }

    /**
     * Reads the whole file at the given path into memory and returns plain Base64 without a data
     * URI prefix; a null path throws IllegalArgumentException.
     */
    public static String fileToBase64(String inputStream) throws IOException {
        if (inputStream == null) {
            throw new IllegalArgumentException("输入流不能为空");
        }

        byte[] fileBytes = FileUtils.readFileToByteArray(new File(inputStream));
        return Base64.getEncoder().encodeToString(fileBytes);
    }

    /**
     * Returns the stored url for the photo id, or an empty string when no row matches.
     */
    public static String getBase64Photo(Long id){
        String insertSql = "select furl from t_cbi_agent_photo where fid = ?";
        return  DB.query(CBIConstant.DB_ROUTE, insertSql, new Object[]{id},resultSet -> {
            if ((resultSet.next())) {
                return resultSet.getString("furl");
            }
            return "";

        });
    }

    public static String defaultPhoto(){
        // Returns the url of the first row typed default, or an empty string when the table has
        // none.
        String insertSql = "select furl from t_cbi_agent_photo where ftype = ?";
        return  DB.query(CBIConstant.DB_ROUTE, insertSql, new Object[]{PHOTO_DEFAULT_TYPE},resultSet -> {
            if ((resultSet.next())) {
                return resultSet.getString("furl");
            }
            return "";

        });
    }


    /**
     * Replaces all stored agent photos; the first one is marked as the default.
     * @param photos photo entries with id, desc and url
     */
    private static void insertAgentPhoto(List<Map<String, String>> photos){
        // All existing rows are deleted first; the delete and the batch insert are issued as
        // separate calls.
        String deleteSql = "delete from t_cbi_agent_photo";
        DB.execute(CBIConstant.DB_ROUTE,deleteSql);
        List<Object[]> values = photos.stream()
                .map(photo -> new Object[]{
                        Long.valueOf(photo.get("id")),
                        photo.get("desc"),
                        photo.get("url"),
                        "custom",
                        new Date()}
                ).collect(Collectors.toList());
        // The first entry in list order is typed default, and every other entry keeps custom.
        values.get(0)[3] = PHOTO_DEFAULT_TYPE;
        String insertSql = "insert into t_cbi_agent_photo(fid,fdesc,furl,ftype,fcreatetime) values (?,?,?,?,?)";
        DB.executeBatch(CBIConstant.DB_ROUTE,insertSql,values);
    }


}
