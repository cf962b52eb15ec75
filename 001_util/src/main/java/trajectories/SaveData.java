/*
 * Holds a format version and a list of trajectories and converts them to and from a JSON object
 * with a "version" number and a "trajectories" array, each element written and read by
 * TrajectoryData itself.
 */
package trajectories;

import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import rv3D.NotNull;

import search.IJsonIO;

public class SaveData  implements IJsonIO {
    private final static String VERSION="version";
    private final static String TRAJ="trajectories";
    public int getVersion() {
        return m_version;
    }

    @NotNull		private int			m_version;
    public List<TrajectoryData> getTrajList() { return this.m_trajList; }
    @NotNull 	private List<TrajectoryData> m_trajList;

    public SaveData(){
        // Starts at version -1 with an empty list until readJSON fills them.
        m_version=-1;
        m_trajList= new ArrayList<TrajectoryData>();
    }

    /**
     * Keeps the list reference as passed, so later changes by the caller show in getTrajList and
     * writeJSON.
     */
    public SaveData(int version, List<TrajectoryData> trajList) {
        m_version=version;
        m_trajList = trajList;
    }

    @Override
    public boolean writeJSON(JsonObjectBuilder into) {
        into.add(VERSION, m_version);

        JsonArrayBuilder jsonArray=Json.createArrayBuilder();
        for(TrajectoryData trajData : m_trajList){
            JsonObjectBuilder j1=Json.createObjectBuilder();
            trajData.writeJSON(j1);
            jsonArray.add(j1);
        }

        JsonArray obj = jsonArray.build();
        into.add(TRAJ, obj);
        return true;
    }

    @Override
    public boolean readJSON(JsonObject from) {
        // Both keys must be present; the list is replaced, not appended to, so reading twice keeps
        // only the second input.
        m_version=from.getInt(VERSION);

        JsonArray traj=from.getJsonArray(TRAJ);
        m_trajList=new ArrayList<>(traj.size());
        // Each element must be a JSON object; trajectories are added in array order, matching
        // writeJSON's order.
        for(JsonObject jsonValue : traj.getValuesAs(JsonObject.class)) {

            TrajectoryData newData = new TrajectoryData();
            newData.readJSON(jsonValue);
            m_trajList.add(newData);
        }
        return true;
    }
}
