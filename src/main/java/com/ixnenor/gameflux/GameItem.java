package com.ixnenor.gameflux;

import android.text.Html;

import timber.log.Timber;

public class GameItem implements ItemModel {
	
	public int gameId;
	public String title;
	public String boardUrl;
	public String platform;
	public boolean favorite;
	
	public GameItem(String title, String boardUrl)
	{
		Timber.d("Creating new GameItem: '"+title+"' , url: '"+boardUrl+"'" );
		
		// Assure the boardUrl is actually a boards url
		boardUrl = boardUrl.trim();
		// boardUrl must be non-empty. The leading slash makes the split start with "", so
		// "/boards/1234-name" puts "1234-name" at index 2.
		if(boardUrl.charAt(0) != '/') boardUrl = "/" + boardUrl;
		
		String[] boardUrlParts = boardUrl.split("/");
		
		if( boardUrl.contains("/boards/")){
			// all is well
			this.boardUrl = boardUrl;
		}
		else
		{
			// Not a boards link; replace the first path segment with "boards"
			boardUrlParts[1]="boards";
			StringBuilder sb = new StringBuilder();
			for( String part : boardUrlParts ){
				sb.append( part ).append( "/" );
			}
			this.boardUrl = sb.substring( 0, sb.length() - 1 );
		}
		
		try{ 
			this.gameId = Integer.parseInt( boardUrlParts[2].split("-")[0] ); 
		}
		catch(Exception e){
			this.gameId = 0;
		}
		this.title = Html.fromHtml(title.trim()).toString();
		
		this.platform = "";
		
		this.favorite = false;
	}
}
