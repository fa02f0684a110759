{
  "info": {
    "type": "",
    "desc": "",
    "version": "0.0.1",
    "build": 0,
    "file": "",
    "icon": "icon.png",
    "thumb": "thumb.png"
  },
  "props": [],
  "actions": [],
  "style": []
}
