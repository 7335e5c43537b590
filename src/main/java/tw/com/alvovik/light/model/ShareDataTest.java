/*
 * Builds fixed sample lists of lights, groups, scenes and schedules, then serializes each list to
 * JSON with Gson and logs the UTF-8 byte sizes and the JSON text. The constructor runs the two
 * steps in that order, so the lists are filled before serialization reads them. All the work
 * happens at construction, and the object keeps only the four lists afterwards.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ShareDataTest {

	private ArrayList<DummyLight> dummyLights=new ArrayList<DummyLight>();
	private ArrayList<DummyGroup> dummyGroups=new ArrayList<DummyGroup>();
	private ArrayList<DummyScene> dummyScenes=new ArrayList<DummyScene>();
	private ArrayList<DummySchedule> dummySchedules =new ArrayList<DummySchedule>();


	public ShareDataTest(){
		setDummyData();
		testGsonSerialize();
	}

	/**
	 * Each name is the index, zero-padded to three digits, followed by a fixed sample suffix; for
	 * example, i=7 gives a name starting with "007_". The method creates 30 lights, 8 groups, 16
	 * scenes and 8 schedules.
	 */
	private void setDummyData(){
		for(int i=1;i<=30;i++){
			String temp=String.format("%03d",i)+"_燈名稱範例一二三四五六七";
			DummyLight l=new DummyLight();
			l.meshAddr=i;
			l.name=temp;
			dummyLights.add(l);
		}

		for(int i=1;i<=8;i++){
			String temp=String.format("%03d",i)+"_群組名稱範例一二三四五六七";
			DummyGroup g=new DummyGroup();
			g.meshAddr=i;
			g.name=temp;
			dummyGroups.add(g);
		}
		
		for(int i=1;i<=16;i++){
			String temp=String.format("%03d",i)+"_場景名稱範例一二三四五六七";
			DummyScene s=new DummyScene();
			s.sceneId=i;
			s.name=temp;
			dummyScenes.add(s);
		}

		for(int i=1;i<=8;i++){
			String temp=String.format("%03d",i)+"_時程名稱範例一二三四五六七";
			DummySchedule s=new DummySchedule();
			// Each schedule gets two consecutive ids that don't overlap those of its neighbours:
			// i=1 gives 1 and 2, i=3 gives 5 and 6, and i=8 gives 15 and 16.
			s.startId=(i-1)*2 +1;
			s.stopId=(i-1)*2 +2;
			s.name=temp;
			dummySchedules.add(s);
		}
	}

	/**
	 * Comparing bufLights.length with jsonLights.length() shows the gap between UTF-8 bytes and
	 * UTF-16 chars: each Chinese character in the names counts as one char but three bytes.
	 */
	private void testGsonSerialize(){
		Gson gson=new Gson();
		String jsonLights= gson.toJson(dummyLights);
		String jsonGroups= gson.toJson(dummyGroups);
		String jsonScenes= gson.toJson(dummyScenes);
		String jsonSchedules= gson.toJson(dummySchedules);

		try {
			byte[] bufLights= jsonLights.getBytes("UTF-8");
			byte[] bufGroups= jsonGroups.getBytes("UTF-8");
			byte[] bufScenes= jsonScenes.getBytes("UTF-8");
			byte[] bufSchedules= jsonSchedules.getBytes("UTF-8");

			jsonLights.toCharArray();

			Log.d("TestGson","bufLights="+bufLights.length+", jsonLights.length="+jsonLights.length());
			Log.d("TestGson","bufGroups="+bufGroups.length);
			Log.d("TestGson","bufScenes="+bufScenes.length);
			Log.d("TestGson","bufSchedules="+bufSchedules.length);

			Log.d("TestGson","Lights,"+jsonLights);
			Log.d("TestGson","Groups,"+jsonGroups);
			Log.d("TestGson","Scenes,"+jsonScenes);
			Log.d("TestGson","Schedules,"+jsonSchedules);

			Log.d("TestGson","test");

		} catch (Exception ex){
			// getBytes with a charset name declares UnsupportedEncodingException; any exception
			// here is only logged, so the constructor still completes.
			Log.d("TestGson",ex.toString());
		}

	}



	private class DummyLight {
		int meshAddr;
		String name;
	}

	private class DummyGroup {
		int meshAddr;
		String name;
	}

	private class DummyScene {
		String name;
		int sceneId;
	}

	private class DummySchedule{
		String name;
		int startId;
		int stopId;
	}
}
